/*
 * Drives a USB camera board through its command set over one UsbDeviceConnection, using the bulk
 * IN and OUT endpoints found by the constructor. start() runs board init and then CMOS init on a
 * worker thread; on the connect path that ends in onConnected and a battery-polling thread that
 * runs once a second while the device is idle. startPreview() turns the LED white and begins a
 * getImage loop, where each frame is posted through previewHandler and the next capture runs on a
 * new thread. Settings calls record a pending needSettings value and clear startPreview, so after
 * its next frame the loop runs the matching command chain, which restarts capture itself. The
 * flags, counters, buffers and the shared message field are read and written by all of these
 * threads without locks. Firmware upload announces a padded size, streams the file in 16384-byte
 * blocks and then sends the commit command.
 */
package com.selraria.smartuv.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SmartUV {
    private static final String TAG = "SmartUV";
    /**
     * bmRequestType values for vendor requests, 0xC0 device-to-host and 0x40 host-to-device; every
     * command in this class is built with the IN form.
     */
    protected static final byte CTL_BM_REQUEST_TYPE_IN          = (byte)0xC0;
    protected static final byte CTL_BM_REQUEST_TYPE_OUT         = (byte)0x40;

    /**
     * Pending-setting codes held in needSettings. After preview stops, getImage uses the code to
     * pick the command chain, and in initCMOS NONE marks the first-connect path.
     */
    private static final int SETTINGS_TYPE_NONE = 0;
    private static final int SETTINGS_TYPE_EXPOSURE = 1;
    private static final int SETTINGS_TYPE_MIRROR = 2;
    private static final int SETTINGS_TYPE_RESOLUTION = 3;

    private static final int ORIENTATION_HORIZONTAL = 0;
    private static final int ORIENTATION_VERTICAL = 1;

    /**
     * Command bytes passed as the second argument of UsbMessage.setCommand.
     */
    byte CTL_BOARD_INIT                 = (byte)0xC2;
    byte CTL_CMOS_INIT                  = (byte)0xC3;
    byte CTL_SET_LED                    = (byte)0xC4;
    byte CTL_GET_IMAGE                  = (byte)0xC6;
    byte CTL_DOWN_EEPROM                = (byte)0xCA;
    byte CTL_UPGRADE_EEPROM             = (byte)0xCF;
    byte CTL_SET_GAIN_SHUT              = (byte)0xDB;
    byte CTL_MIRROR_IMAGE               = (byte)0xDC;
    byte CTL_CHECK_BATTERY              = (byte)0xDD;
    byte CTL_RESET                      = (byte)0xFF;

    /**
     * Command most recently prepared on the shared message; each command method overwrites it,
     * while checkBattery uses a local copy instead.
     */
    private byte CURRENT_COMMAND        = CTL_BOARD_INIT;

    /**
     * Resolution codes sent as the first parameter byte of both CTL_CMOS_INIT and CTL_GET_IMAGE,
     * so those two commands must stay in step.
     */
    private static byte RESOLUTION_VGA         = (byte) 0x06;
    private static byte RESOLUTION_SVGA        = (byte) 0x03;
    private static byte RESOLUTION_HD720       = (byte) 0x08;
    private static byte RESOLUTION_UXGA        = (byte) 0x02;

    /**
     * NEW_RESOLUTION is staged by changeResolution and only becomes CURRENT_RESOLUTION inside
     * initCMOS.
     */
    private SmartUVManager.RESOLUTION_TYPE CURRENT_RESOLUTION;
    private SmartUVManager.RESOLUTION_TYPE NEW_RESOLUTION;

    /**
     * Sizes derived in setCommonValues: a frame is FRAME_LENGTH bytes, one per pixel, read as
     * IMG_DATA_COUNT bulk blocks of IMG_DATA_LENGTH bytes.
     */
    private int RAW_IMG_WIDTH;
    private int RAW_IMG_HEIGHT;
    private int IMG_DATA_COUNT;
    private int IMG_DATA_LENGTH;
    private int FRAME_LENGTH;

    /**
     * Filled by initBoard from the board-init response; before that, getFirmwareVersion returns
     * "null.null" and "null".
     */
    private String majorVersion;
    private String minorVersion;
    private String buildNumber;

    enum LED_STATUS{
        RED,
        WHITE,
        OFF
    };

    /**
     * imgArr receives one bulk block, totalArr gathers all blocks of a capture, and frame holds
     * the last frame that was posted.
     */
    private byte[] imgArr;
    private byte[] frame;
    private byte[] totalArr;
    /**
     * Shared by the command methods, each of which replaces it; getImage reuses whatever instance
     * is there.
     */
    private UsbMessage message;

    private boolean startPreview = false;
    private boolean startFirmwareUpdate = false;
    private int needSettings = SETTINGS_TYPE_NONE;
    /**
     * Default exposure, clamped to 1..65535 only when sendExposureData builds the payload.
     */
    private int exposure = 2200;
    private int retryGetImage = 0;

    private final UsbDeviceConnection mUsbDeviceConnection;

    private final UsbEndpoint mEndpointOut, mEndpointIn;
    private int mirrorOrientation;

    /**
     * True until start(); getImage checks it after each frame and, if set, turns the LED red and
     * ends the loop.
     */
    private boolean allStop = true;

    /**
     * Frame counter for battery checks during capture. Starting at 300 makes the first getImage
     * check at once; after the reset to 0, checks come on every 31st call, and retries count as
     * calls too.
     */
    int count = 300;

    protected
    SmartUV(final UsbDeviceConnection connection, final UsbInterface iface, SmartUVManager.RESOLUTION_TYPE type) {
        setCommonValues(type);

        mUsbDeviceConnection = connection;
        //get endpoints
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            final UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                } else {
                    epIn = ep;
                }
            }
        }
        if ((epOut == null) || (epIn == null)) {
            throw new IllegalArgumentException("not all endpoints found");
        }

        mEndpointOut = epOut;
        mEndpointIn = epIn;
    }

    // Passes each captured frame to the preview callback
    Handler previewHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] data = (byte[]) msg.obj;

            CapturedData capturedData = new CapturedData();
            capturedData.setRaw(data);
            capturedData.setWidth(msg.arg1);
            capturedData.setHeight(msg.arg2);

            SmartUVManager.previewCallback.onPreviewFrame(capturedData);
        }
    };

    ////////////////////////////////////////////////////////////////////////////////// USER METHOD

    protected
    void start(){
        allStop = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                initBoard();
            }
        }).start();
    }

    protected
    void startPreview(){
        startPreview = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                setLed(LED_STATUS.WHITE, false);
            }
        }).start();
    }

    protected
    void stopPreview(){
        startPreview = false;
    }

    protected
    void stop(){
        allStop = true;
    }

    protected
    void setMirrorImage(SmartUVManager.ORIENTATION_TYPE type){
        switch (type){
            case VERTICAL:
                mirrorOrientation = ORIENTATION_VERTICAL;
                break;
            case HORIZONTAL:
                mirrorOrientation = ORIENTATION_HORIZONTAL;
                break;
        }

        needSettings = SETTINGS_TYPE_MIRROR;
        stopPreview();
    }

    protected
    void changeResolution(SmartUVManager.RESOLUTION_TYPE type){
        NEW_RESOLUTION = type;
        needSettings = SETTINGS_TYPE_RESOLUTION;
        stopPreview();
    }

    protected
    String[] getFirmwareVersion(){
        return new String[]{majorVersion + "." + minorVersion, buildNumber };
    }

    protected
    void setExposure(int value){
        exposure = value;
        needSettings = SETTINGS_TYPE_EXPOSURE;
        stopPreview();
    }

    /**
     * Reallocates all three buffers, so when it is called from initCMOS later captures use the new
     * sizes. Block totals always cover the frame: VGA 19*16384 = 311296 against 640*480 = 307200,
     * and UXGA 88*16384 = 1441792 against 1600*900 = 1440000.
     */
    private void setCommonValues(SmartUVManager.RESOLUTION_TYPE type){
        CURRENT_RESOLUTION = type;

        switch (CURRENT_RESOLUTION){
            case VGA:
                IMG_DATA_COUNT = 19;
                IMG_DATA_LENGTH = 16384;
                RAW_IMG_WIDTH	= 640;
                RAW_IMG_HEIGHT	= 480;
                break;
            case SVGA:
                IMG_DATA_COUNT = 22;
                IMG_DATA_LENGTH = 16384;
                RAW_IMG_WIDTH	= 800;
                RAW_IMG_HEIGHT	= 450;
                break;
            case HD720:
                IMG_DATA_COUNT = 57;
                IMG_DATA_LENGTH = 16384;
                RAW_IMG_WIDTH	= 1280;
                RAW_IMG_HEIGHT	= 720;
                break;
            case UXGA:
                IMG_DATA_COUNT = 88;
                IMG_DATA_LENGTH = 16384;
                RAW_IMG_WIDTH	= 1600;
                RAW_IMG_HEIGHT	= 900;
                break;
        }

        FRAME_LENGTH	= RAW_IMG_WIDTH*RAW_IMG_HEIGHT;
        imgArr = new byte[IMG_DATA_LENGTH];
        frame = new byte[FRAME_LENGTH];
        totalArr = new byte[IMG_DATA_COUNT * IMG_DATA_LENGTH];
    }

    /**
     * bulkTransfer asks for the whole array with a 3000 ms timeout and returns the byte count or a
     * negative value on failure; -1 is returned when there is no connection.
     */
    private int ioRead(final byte[] bytes){
        if (mUsbDeviceConnection == null) {	return -1;	}

        return mUsbDeviceConnection.bulkTransfer(mEndpointIn, bytes, bytes.length, 3000);
    }

    private int ioWrite(final byte[] bytes){
        if (mUsbDeviceConnection == null) {	return -1;	}

        return mUsbDeviceConnection.bulkTransfer(mEndpointOut, bytes, bytes.length, 3000);
    }

    /**
     * Big-endian pair to short: {0xC0, 0x00} gives 0xC000, which is -16384 as a short.
     */
    private short byteToShort(byte[] arrBytes){
        return (short)(((arrBytes[0]<<8) &0xFF00) | (arrBytes[1]&0xFF));
    }


    //1. Board init
    private void initBoard(){
        message = new UsbMessage();
        CURRENT_COMMAND = CTL_BOARD_INIT;
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, (short)0, (short)0);

        boolean initComplete = message.sendCommand(mUsbDeviceConnection);

        if(initComplete){
            Trace.d("Success CTL_BOARD_INIT");
            byte[] data = message.getCommandData().array();
            majorVersion = data[0]+"";
            minorVersion = (data[1] < 10) ? "0" + data[1] : data[1] +"";
            buildNumber = data[2]+"";
            Trace.d("F/W v"+ majorVersion +"." + minorVersion + " build " + buildNumber);
            initCMOS();
        }else{
            Trace.w("Fail CTL_BOARD_INIT");
            SmartUVManager.deviceCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_BOARD_INIT_FAIL);
        }
    }


    //2. Set resolution
    private void initCMOS(){
        message = new UsbMessage();
        CURRENT_COMMAND = CTL_CMOS_INIT;

        // A staged resolution is copied in only on the resolution path, so a first connect keeps
        // the size given to the constructor.
        if(needSettings == SETTINGS_TYPE_RESOLUTION){
            CURRENT_RESOLUTION = NEW_RESOLUTION;
        }

        switch (CURRENT_RESOLUTION){
            case VGA:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, RESOLUTION_VGA, (byte)0, (byte)0, (byte)0);
                break;
            case SVGA:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, RESOLUTION_SVGA, (byte)0, (byte)0, (byte)0);
                break;
            case HD720:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, RESOLUTION_HD720, (byte)0, (byte)0, (byte)0);
                break;
            case UXGA:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, RESOLUTION_UXGA, (byte)0, (byte)0, (byte)0);
                break;
        }

        boolean initComplete = message.sendCommand(mUsbDeviceConnection);
        if(initComplete){
            Trace.d("Success CTL_CMOS_INIT");
            message.getCommandData().array();

            // First connect: report the device as ready and begin idle battery polling.
            if(needSettings == SETTINGS_TYPE_NONE){
                SmartUVManager.deviceCallback.onConnected();
                startBatteryCheck();
            } else if(needSettings == SETTINGS_TYPE_RESOLUTION){
                // Moves the pending setting on to exposure so the gain/shutter values are sent
                // again at the new size; sendExposureData clears it to NONE when it succeeds.
                needSettings = SETTINGS_TYPE_EXPOSURE;
                // Buffers are resized before capture resumes; otherwise frames would be read with
                // the old block count and dimensions.
                setCommonValues(CURRENT_RESOLUTION);
                setGainShut();
            }
        }else{
            Trace.w("Fail CTL_CMOS_INIT");
            if(needSettings == SETTINGS_TYPE_NONE) {
                SmartUVManager.deviceCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_BOARD_INIT_FAIL);
            } else if(needSettings == SETTINGS_TYPE_RESOLUTION){
                SmartUVManager.previewCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_CMOS_INIT_FAIL);
            } else {
                SmartUVManager.deviceCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_BOARD_INIT_FAIL);
            }
        }
    }

    //3. Set led
    private void setLed(LED_STATUS status, boolean onlyLedStatus){
        message = new UsbMessage();
        CURRENT_COMMAND = CTL_SET_LED;

        switch (status) {
            case RED:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, (byte)1, (byte)0, (byte)0, (byte)0);
                break;
            case WHITE:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, (byte)1, (byte)0, (byte)1, (byte)0);
                break;
            case OFF:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, (byte)0, (byte)0, (byte)0, (byte)0);
                break;
        }

        boolean isResponse = message.sendCommand(mUsbDeviceConnection);
        if (isResponse) {
            Trace.d("Success CTL_SET_LED " + status);

            if(onlyLedStatus == false) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getImage();
                    }
                }).start();
            }
        } else {
            Trace.w("Fail CTL_SET_LED " + status);

            SmartUVManager.previewCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_SET_LED_FAIL);
        }
    }


    /**
     * Runs on the capture thread from getImage. HORIZONTAL sets the first parameter byte and
     * VERTICAL the third. On any response the pending setting is cleared and capture resumes here;
     * a zero status byte is also reported as an error.
     */
    private void setCtlMirrorImage() {
        message = new UsbMessage();
        CURRENT_COMMAND = CTL_MIRROR_IMAGE;

        switch(mirrorOrientation){
            case ORIENTATION_HORIZONTAL:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, (byte) 1, (byte) 0, (byte)0, (byte)0);
                break;
            case ORIENTATION_VERTICAL:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, (byte)0, (byte)0, (byte)1, (byte)0);
                break;
        }

        boolean isResponse = message.sendCommand(mUsbDeviceConnection);
        if (isResponse) {
            needSettings = SETTINGS_TYPE_NONE;
            byte[] imageData = message.getCommandData().array();

            // Preview resumes on this thread even when the device reports a zero status byte; that
            // case still raises COMMAND_CTL_MIRROR_IMAGE_FAIL.
            startPreview = true;

            if(imageData[0] != 0) {
                String orientation = (mirrorOrientation == ORIENTATION_HORIZONTAL) ? "ORIENTATION_HORIZONTAL" : "ORIENTATION_VERTICAL";

                Trace.d("Success CTL_MIRROR_IMAGE " + orientation);

                getImage();
            }else{
                String orientation = (mirrorOrientation == ORIENTATION_HORIZONTAL) ? "ORIENTATION_HORIZONTAL" : "ORIENTATION_VERTICAL";

                Trace.e("Error CTL_MIRROR_IMAGE " + orientation);
                SmartUVManager.previewCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_MIRROR_IMAGE_FAIL);

                getImage();
            }
        } else {
            String orientation = (mirrorOrientation == ORIENTATION_HORIZONTAL) ? "ORIENTATION_HORIZONTAL" : "ORIENTATION_VERTICAL";

            Trace.w("Fail CTL_MIRROR_IMAGE " + orientation);
            SmartUVManager.previewCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_MIRROR_IMAGE_FAIL);
        }
    }

    /**
     * Runs on the caller's thread. The flag stops battery polling, and it is cleared only after a
     * successful commit in setCtlUpgradeEeprom.
     */
    void setCtlDownEeprom(File targetFile){
        startFirmwareUpdate = true;

        long binSize = targetFile.length();
        // Rounds the size up to whole 16384-byte blocks, as they are streamed: 40000 bytes gives
        // 3*16384 = 49152, and 32768 stays 32768.
        int multiValue = (int) ((binSize + 16383)/16384);

        //Start CTL_DOWN_EEPROM command
        message = new UsbMessage();
        CURRENT_COMMAND = CTL_DOWN_EEPROM;

        multiValue *= 16384;
        // ByteBuffer writes big-endian, so 49152 becomes 00 00 C0 00, giving high half 0x0000 and
        // low half 0xC000 as the two 16-bit request fields.
        byte[] binSizeArr = java.nio.ByteBuffer.allocate(4).putInt(multiValue).array();


        byte[] sizeHigh = new byte[2];
        byte[] sizeLow = new byte[2];

        //extend data
        for(int i=0; i<2; i++) {
            sizeHigh[i] = binSizeArr[i];
        }
        for(int i=0; i<2; i++) {
            sizeLow[i] = binSizeArr[i+2];
        }


        message.setCommand(CTL_BM_REQUEST_TYPE_IN,
                CURRENT_COMMAND,
                byteToShort(sizeHigh),
                byteToShort(sizeLow)
        );

        boolean isResponse = message.sendCommand(mUsbDeviceConnection);
        if (isResponse) {
            byte[] stat = message.getCommandData().array();

            // A zero status byte at this step is reported as low battery, and nothing is uploaded.
            if(stat[0] == 0) {
                Trace.w("Fail CTL_DOWN_EEPROM");
                SmartUVManager.firmwareUpgradeCallback.onError(SmartUVManager.ERROR_CODE.INFO_NOT_ENOUGH_BATTERY);
            }else{
                Trace.d("Success CTL_DOWN_EEPROM");

                try {
                    upgradeFirmwareWithFile(targetFile);
                } catch (Exception e) {
                    Trace.e("Error CTL_DOWN_EEPROM");

                    SmartUVManager.firmwareUpgradeCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_DOWN_EEPROM_FAIL);
                }
            }
        } else {
            Trace.w("Fail CTL_DOWN_EEPROM");
            SmartUVManager.firmwareUpgradeCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_DOWN_EEPROM_FAIL);
        }
    }

    /**
     * Each pass sends exactly 16384 bytes, and the final short block is padded with 0xFF. A
     * 40000-byte file goes out as 16384, 16384, then 7232 file bytes plus 9152 padding bytes,
     * 49152 in all, which matches the size announced in setCtlDownEeprom. An empty file sends
     * nothing and ends as a failure.
     */
    private void upgradeFirmwareWithFile(File targetFile) throws Exception {
        long lengthTotal = targetFile.length();
        long lengthSofar = 0;
        FileInputStream inputStream = new FileInputStream(targetFile);

        boolean isOk = false;
        while (inputStream.available() > 0) {
            int chunkSize = inputStream.available();
            byte[] buf = new byte[16384];
            java.util.Arrays.fill(buf, (byte)0xFF);

            // A full block is read straight into a fresh array of exactly 16384 bytes.
            if (chunkSize >= 16384) {
                chunkSize = 16384;
                buf = new byte[chunkSize];
                inputStream.read(buf);
            } else {
                byte[] tempBuf = new byte[chunkSize];
                inputStream.read(tempBuf);
                System.arraycopy(tempBuf, 0, buf, 0, tempBuf.length);
            }

            // This local count is not the battery counter field. Any non-negative transfer result
            // counts as success.
            int count = ioWrite(buf);
            if (count >= 0) {
                isOk = true;
            } else {
                isOk = false;
            }

            if (!isOk) {
                break;
            }

            // Counts padded bytes, so the last log line for the 40000-byte example reads
            // 49152/40000.
            lengthSofar += buf.length;
            Trace.d("Success CTL_DOWN_EEPROM \t" + lengthSofar + "/" + lengthTotal);
        }
        // Reached only when the loop ends without an exception; an exception skips the close and
        // is caught by setCtlDownEeprom.
        inputStream.close();

        if (isOk) {
            Trace.d("Complete CTL_DOWN_EEPROM");
            setCtlUpgradeEeprom();
        } else {
            Trace.w("Fail CTL_DOWN_EEPROM");
            SmartUVManager.firmwareUpgradeCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_DOWN_EEPROM_FAIL);
        }
    }

    /**
     * Only a status byte of exactly 1 counts as a committed upgrade, and only then is
     * firmware-update mode left.
     */
    private void setCtlUpgradeEeprom(){
        message = new UsbMessage();
        CURRENT_COMMAND = CTL_UPGRADE_EEPROM;
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, (short)0, (short)0 );

        boolean isResponse = message.sendCommand(mUsbDeviceConnection);
        if (isResponse) {
            byte[] responseBuf = message.getCommandData().array();
            if(responseBuf[0] == 1) {
                Trace.d("Success CTL_UPGRADE_EEPROM");

                SmartUVManager.firmwareUpgradeCallback.onSuccess();
                startFirmwareUpdate = false;
            }else{
                Trace.w("Fail CTL_UPGRADE_EEPROM");

                SmartUVManager.firmwareUpgradeCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_UPGRADE_EEPROM_FAIL);
            }
        }else{
            Trace.w("Fail CTL_UPGRADE_EEPROM");
            SmartUVManager.firmwareUpgradeCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_UPGRADE_EEPROM_FAIL);
        }
    }

    /**
     * Runs on the caller's thread; any non-zero status byte counts as success.
     */
    void resetDevice(){
        message = new UsbMessage();
        CURRENT_COMMAND = CTL_RESET;
        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, (short)0, (short)0 );

        boolean isResponse = message.sendCommand(mUsbDeviceConnection);
        if (isResponse) {
            byte[] responseBuf = message.getCommandData().array();
            if(responseBuf[0] != 0) {
                Trace.d("Success CTL_RESET");
            }else{
                Trace.w("Fail CTL_RESET");
                SmartUVManager.deviceCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_RESET_FAIL);
            }
        } else {
            Trace.w("Fail CTL_RESET");
            SmartUVManager.deviceCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_RESET_FAIL);
        }
    }


    private void checkBattery(){
        // The battery thread keeps its own message and command, so a capture running at the same
        // time is not disturbed.
        UsbMessage message = new UsbMessage();
        byte CURRENT_COMMAND = CTL_CHECK_BATTERY;

        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, (short)0, (short)0 );
        boolean isResponse = message.sendCommand(mUsbDeviceConnection);
        if (isResponse) {
            byte[] batteryStatusData = message.getCommandData().array();
            int status = batteryStatusData[0];
            // Voltage is big-endian in response bytes 2 and 3, and byte 1 is not read: 0x0F, 0xA0
            // gives 4000. A failed command sends no callback.
            int value = ( (batteryStatusData[2]&0xFF)<<8) + (batteryStatusData[3]&0xFF);
            Trace.e("BATTERY STATUS : " + status + "    volt : " + value);

            Battery battery = new Battery(status, value);
            SmartUVManager.deviceCallback.onReceiveBatteryStatus(battery);
        }
    }

    //4. Set exposure
    private void setGainShut(){
        message = new UsbMessage();
        CURRENT_COMMAND = CTL_SET_GAIN_SHUT;

        message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, (short)0, (short)0);

        boolean initComplete = message.sendCommand(mUsbDeviceConnection);
        if(initComplete){
            Trace.d("Success CTL_SET_GAIN_SHUT");

            sendExposureData();
        }else{
            Trace.w("Fail CTL_SET_GAIN_SHUT");

            SmartUVManager.previewCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_SET_GAIN_FAIL);
        }
    }

    //4. Set exposure - data
    private void sendExposureData(){
        // Clamps to 1..65535: 70000 sends 0xFFFF and 0 sends 1. A value from 32768 to 65535
        // becomes a negative short but keeps the same 16 bits.
        short ot = (exposure > 65535) ? (short)0xFFFF : (exposure < 1) ? (short)1 : (short)exposure;

        // Little-endian payload of exposure, 20 and 40; the default 2200 is sent as 98 08 14 00 28
        // 00.
        ByteBuffer buf = java.nio.ByteBuffer.allocate(6);
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buf).position(0);
        buf.putShort(ot);
        ((Buffer) buf).position(2);
        buf.putShort((short)20);
        ((Buffer) buf).position(4);
        buf.putShort((short)40);

        byte[] exposureData = buf.array();

        // Success clears the pending setting and turns preview back on before starting capture on
        // a new thread, so the loop keeps going.
        if (mUsbDeviceConnection.bulkTransfer(mEndpointOut, exposureData, exposureData.length, 3000) >= 0) {
            Trace.d("Success CTL_SET_GAIN_SHUT Data " + exposure);
            needSettings = SETTINGS_TYPE_NONE;
            startPreview = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    getImage();
                }
            }).start();
        } else {
            Trace.w("Fail CTL_SET_GAIN_SHUT Data " + exposure);
            SmartUVManager.previewCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_SET_GAIN_FAIL);
        }
    }


    //5. Get images
    private void getImage(){
        // Battery checks happen here during capture because startBatteryCheck stops polling while
        // preview is on.
        if (count++ >= 30) {
            count = 0;
            checkBattery();
        }

        if(message == null) {
            message = new UsbMessage();
        }

        if(totalArr == null) {
            totalArr = new byte[IMG_DATA_COUNT * IMG_DATA_LENGTH];
        }

        CURRENT_COMMAND = CTL_GET_IMAGE;

        switch (CURRENT_RESOLUTION){
            case VGA:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, RESOLUTION_VGA, (byte)0, (byte)0, (byte)0);
                break;
            case SVGA:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, RESOLUTION_SVGA, (byte)0, (byte)0, (byte)0);
                break;
            case HD720:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, RESOLUTION_HD720, (byte)0, (byte)0, (byte)0);
                break;
            case UXGA:
                message.setCommand(CTL_BM_REQUEST_TYPE_IN, CURRENT_COMMAND, RESOLUTION_UXGA, (byte)0, (byte)0, (byte)0);
                break;
        }

        int timeout = 500;
        boolean isResponse = message.sendCommand(mUsbDeviceConnection, timeout);

        if(isResponse){
            retryGetImage = 0;

            if(imgArr == null) {
                imgArr = new byte[IMG_DATA_LENGTH];
            }

            for(int i=0;i<IMG_DATA_COUNT;i++){
                ioRead(imgArr);

                // Block i goes to offset i*16384, so the blocks are laid end to end in the order
                // they were read.
                System.arraycopy(imgArr, 0, totalArr, i*IMG_DATA_LENGTH, imgArr.length);
            }

            if(frame == null) {
                frame = new byte[FRAME_LENGTH];
            }

            // Each frame is posted in an array of its own, so the next capture cannot overwrite
            // one that a callback still holds.
            frame = Arrays.copyOf(totalArr, FRAME_LENGTH);

            // The Handler delivers the frame on its own thread, while this thread goes on to the
            // next step.
            Message msg = Message.obtain();
            msg.obj = frame;
            msg.arg1 = RAW_IMG_WIDTH;
            msg.arg2 = RAW_IMG_HEIGHT;
            previewHandler.sendMessage(msg);

            // allStop comes first, so stop() ends the loop even while preview is on or a setting
            // is pending.
            if(allStop){
                CURRENT_COMMAND = -1;
                setLed(LED_STATUS.RED, true);
            }else if(startPreview){
                // Each following frame runs on a new thread rather than looping here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getImage();
                    }
                }).start();
            }else{
                // Each setting chain ends by starting capture again. With nothing pending, the LED
                // goes red and idle battery polling starts again.
                switch (needSettings){
                    case SETTINGS_TYPE_MIRROR:
                        setCtlMirrorImage();
                        break;
                    case SETTINGS_TYPE_EXPOSURE:
                        setGainShut();
                        break;
                    case SETTINGS_TYPE_RESOLUTION:
                        initCMOS();
                        break;
                    default:
                        CURRENT_COMMAND = -1;
                        setLed(LED_STATUS.RED, true);
                        startBatteryCheck();
                        break;
                }
            }
        }else{
            // Retries run on this same thread, recursively.
            retryGetImage++;

            // Allows five attempts in a row on this thread. The counter resets on any success, and
            // after the fifth failure the loop ends with COMMAND_CTL_GET_IMAGE_FAIL.
            if(retryGetImage < 5) {
                Trace.w("retry CTL_GET_IMAGE " + CURRENT_RESOLUTION);
                getImage();
            } else {
                retryGetImage = 0;
                Trace.e("Fail CTL_GET_IMAGE " + CURRENT_RESOLUTION);

                SmartUVManager.previewCallback.onError(SmartUVManager.ERROR_CODE.COMMAND_CTL_GET_IMAGE_FAIL);
            }
        }
    }

    //6. Check battery
    void startBatteryCheck(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(startPreview || startFirmwareUpdate || allStop){
                    return;
                }else{
                    checkBattery();
                    startBatteryCheck();
                }
            }
        }).start();
    }


}
