/*
 * Finds the USB camera with a fixed vendor and product id and asks the user for permission. When
 * the permission broadcast reports a grant, it opens the device, claims its first interface and
 * hands the connection to a SmartUV object. That object then serves the preview, exposure, mirror,
 * resolution, firmware and reset calls. The three callbacks are static, so all instances share
 * them, and deviceCallback gets the ERROR_CODE of each failed step. mSmartUV exists only between a
 * successful setInterface and the next release, so the forwarding methods rely on a completed
 * connection.
 */
package com.selraria.smartuv.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.File;
import java.util.HashMap;

public class SmartUVManager {
    /**
     * Both ids must match a device in connectDevice; a device that matches only one of them is
     * skipped.
     */
    private static final int VENDOR_ID = 0x1866;
    private static final int PRODUCT_ID = 0xA057;
    /**
     * Action of the permission result broadcast; the PendingIntent and the receiver filter both
     * use this string, so they must change together.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Static and set through setDeviceCallback; it must be set before connectDevice, because
     * connectDevice and the receiver's failure paths call it directly.
     */
    protected static DeviceCallback deviceCallback;
    protected static PreviewCallback previewCallback;
    /**
     * Handed to each new SmartUV in startScanner; later changes through changeResolution go to the
     * SmartUV and leave this field as it was.
     */
    private RESOLUTION_TYPE resolution;

    private SmartUV mSmartUV;

    protected static FirmwareUpgradeCallback firmwareUpgradeCallback;
    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    private Context mContext;

    /**
     * Same setup as the other constructor, with VGA as the resolution.
     */
    public SmartUVManager(Context context) {
        resolution = SmartUVManager.RESOLUTION_TYPE.VGA;
        mContext = context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // FLAG_MUTABLE lets the system add the EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED extras
        // that the receiver reads.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, createPermissionIntent(), PendingIntent.FLAG_MUTABLE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver stays registered from here until disconnectDevice unregisters it.
        registerUsbReceiver(filter);
    }

    public SmartUVManager(Context context, RESOLUTION_TYPE resolution) {
        this.resolution = resolution;
        mContext = context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(this.mContext, 0, createPermissionIntent(), PendingIntent.FLAG_MUTABLE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerUsbReceiver(filter);
    }

    private Intent createPermissionIntent() {
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        // Setting this app's package makes the permission result an explicit broadcast delivered
        // only to this app.
        intent.setPackage(mContext.getPackageName());
        return intent;
    }

    private void registerUsbReceiver(IntentFilter filter) {
        // The overload that takes RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU); older
        // versions use the two-argument one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, filter);
        }
    }

    public void setDeviceCallback(DeviceCallback callback) {
        deviceCallback = callback;
    }

    public void setPreviewCallback(PreviewCallback callback) {
        previewCallback = callback; }

    public void setFirmwareUpgradeCallback(FirmwareUpgradeCallback callback) {
        firmwareUpgradeCallback = callback;
    }

    /**
     * Requests permission for every matching device. Each grant or denial arrives later as its own
     * broadcast in mUsbReceiver, which does the actual open, so only the no-match case is reported
     * here, with DEVICE_FIND_FAIL.
     */
    public void connectDevice() {
        boolean isFindCamera = false;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
                isFindCamera = true;
                mUsbManager.requestPermission(device, this.mPermissionIntent);
            }
        }

        if (!isFindCamera) {
            Trace.d("DEVICE_FIND_FAIL");
            deviceCallback.onDisConnected(ERROR_CODE.DEVICE_FIND_FAIL);
        }

    }

    /**
     * These forward to the SmartUV created in startScanner, which is null before a granted
     * connection and after any release.
     */
    public void startPreview() {
        mSmartUV.startPreview();
    }

    public void stopPreview() {
        mSmartUV.stopPreview();
    }

    /**
     * After unregistering, this instance gets no more permission or detach broadcasts, so
     * connecting again takes a new manager. The catch covers unregistering a receiver that is
     * already gone, as on a second call.
     */
    public void disconnectDevice() {
        try {
            this.mContext.unregisterReceiver(this.mUsbReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passing nulls runs only the release half of setInterface.
        setInterface(null, null);
    }

    /**
     * Reads the version name of the package that owns the given context from PackageManager.
     */
    public String getSDKVersion() {
        PackageInfo packageInfo = null;

        try {
            packageInfo = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo.versionName;
    }

    public String[] getFirmwareVersion() {
        return mSmartUV.getFirmwareVersion();
    }

    public void upgradeFirmware(File file) {
        mSmartUV.setCtlDownEeprom(file);
    }

    public void changeResolution(RESOLUTION_TYPE resolutionType) {
        mSmartUV.changeResolution(resolutionType);
    }

    public void setExposure(int value) {
        mSmartUV.setExposure(value);
    }

    public void setMirrorImage(ORIENTATION_TYPE type) {
        mSmartUV.setMirrorImage(type);
    }

    public void resetDevice() {
        mSmartUV.resetDevice();
    }

    /**
     * Must run after mUsbDeviceConnection is assigned, because the new SmartUV is built from that
     * field.
     */
    private void startScanner(UsbInterface usbInterface) {
        mSmartUV = new SmartUV(this.mUsbDeviceConnection, usbInterface, this.resolution);
        mSmartUV.start();
    }

    /**
     * Does nothing when no SmartUV exists, so it may be called more than once.
     */
    private void stopScanner() {
        if (mSmartUV != null) {
            mSmartUV.stop();
            mSmartUV = null;
        }
    }

    /**
     * Returns the first non-null interface, normally index 0, without checking its class or
     * endpoints; returns null for a device with no interfaces.
     */
    private UsbInterface findInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface != null) {
                return usbInterface;
            }
        }

        return null;
    }

    /**
     * Works in two halves. First it releases any open connection in this order: the interface,
     * then the connection, then the SmartUV. Then, if both arguments are non-null, it opens the
     * device and claims the interface. It returns true only when the claim succeeds and a SmartUV
     * has started; a (null, null) call always returns false.
     */
    private boolean setInterface(UsbDevice device, UsbInterface usbInterface) {
        if (this.mUsbDeviceConnection != null) {
            if (this.mUsbInterface != null) {
                this.mUsbDeviceConnection.releaseInterface(this.mUsbInterface);
                this.mUsbInterface = null;
            }

            this.mUsbDeviceConnection.close();
            this.mDevice = null;
            this.mUsbDeviceConnection = null;
            // The reader on the closed connection stops with it.
            stopScanner();
            Trace.d("release interface");
        }

        if (device != null && usbInterface != null) {
            UsbDeviceConnection connection = this.mUsbManager.openDevice(device);
            if (connection != null) {
                // false means Android does not force-detach a kernel driver. If the claim is
                // refused, the new connection is closed and the method falls through to return
                // false.
                if (connection.claimInterface(usbInterface, false)) {
                    // The fields are set before startScanner because startScanner reads
                    // mUsbDeviceConnection.
                    this.mDevice = device;
                    this.mUsbDeviceConnection = connection;
                    this.mUsbInterface = usbInterface;
                    startScanner(usbInterface);
                    return true;
                }

                connection.close();
            }
        }

        // When nothing ended up open, any remaining SmartUV is stopped as well.
        if (this.mUsbDeviceConnection == null) {
            stopScanner();
        }

        return false;
    }

    /**
     * Set together on a successful claim and cleared together on release; mDevice lets the detach
     * handler match the unplugged device by name.
     */
    private UsbInterface mUsbInterface;
    private UsbDevice mDevice;
    private UsbDeviceConnection mUsbDeviceConnection;
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SmartUVManager.ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object, so permission results are handled one at a time.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing grant extra counts as a denial. Each failure branch releases
                    // anything open before it reports its ERROR_CODE.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            UsbInterface usbInterface = SmartUVManager.this.findInterface(device);
                            if (usbInterface != null) {
                                if (!SmartUVManager.this.setInterface(device, usbInterface)) {
                                    SmartUVManager.this.setInterface(null, null);
                                    Trace.d("DEVICE_SET_INTERFACE_FAIL");
                                    SmartUVManager.deviceCallback.onDisConnected(ERROR_CODE.DEVICE_SET_INTERFACE_FAIL);
                                }
                            } else {
                                SmartUVManager.this.setInterface(null, null);
                                Trace.d("DEVICE_FIND_INTERFACE_FAIL");
                                SmartUVManager.deviceCallback.onDisConnected(ERROR_CODE.DEVICE_FIND_INTERFACE_FAIL);
                            }
                        } else {
                            SmartUVManager.this.setInterface(null, null);
                            Trace.d("DEVICE_GET_FAIL");
                            SmartUVManager.deviceCallback.onDisConnected(ERROR_CODE.DEVICE_GET_FAIL);
                        }
                    } else {
                        SmartUVManager.this.setInterface(null, null);
                        Trace.d("USB_PERMISSION_DENY");
                        SmartUVManager.deviceCallback.onDisConnected(ERROR_CODE.USB_PERMISSION_DENY);
                    }
                }
            } else {
                // An attach is only logged; connecting still needs a call to connectDevice.
                UsbDevice device;
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    Trace.d("DEVICE_ATTACHED");
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    String deviceName = device.getDeviceName();
                    // Only the device in use is released, matched by device name. Its detach is
                    // reported and ends with disconnectDevice, which unregisters this receiver.
                    if (SmartUVManager.this.mDevice != null && SmartUVManager.this.mDevice.getDeviceName().equals(deviceName)) {
                        SmartUVManager.this.setInterface(null, null);

                        Trace.d("DEVICE_DETACHED");
                        SmartUVManager.deviceCallback.onDisConnected(ERROR_CODE.DEVICE_DETACHED);
                        SmartUVManager.this.disconnectDevice();
                    }
                }
            }
        }
    };

    /**
     * onDisConnected receives the device and USB codes raised in this class.
     */
    public interface DeviceCallback {
        void onConnected();

        void onReceiveBatteryStatus(Battery battery);

        void onError(int error_code);

        void onDisConnected(int error_code);
    }

    public interface PreviewCallback {
        void onPreviewFrame(CapturedData capturedData);

        void onError(int error_code);
    }

    public interface FirmwareUpgradeCallback {
        void onSuccess();

        void onError(int error_code);
    }

    /**
     * Codes are grouped by base: USB from 0x000, device from 0x100, command from 0x200 and info
     * from 0x400. For example, DEVICE_DETACHED is 0x100 + 3 = 0x103 and USB_PERMISSION_DENY is
     * 0x001.
     */
    public interface ERROR_CODE{
        int NONE = 0;
        // -- device --
        int BASE_DEVICE = 0x100;
        int DEVICE_GET_FAIL = BASE_DEVICE + 1;
        int DEVICE_ATTACHED = BASE_DEVICE + 2;
        int DEVICE_DETACHED = BASE_DEVICE + 3;
        int DEVICE_FIND_FAIL = BASE_DEVICE + 4;
        int DEVICE_FIND_INTERFACE_FAIL = BASE_DEVICE + 5;
        int DEVICE_SET_INTERFACE_FAIL = BASE_DEVICE + 6;
        // -- usb --
        int BASE_USB = 0x000;
        int USB_PERMISSION_DENY = BASE_USB + 1;
        // -- command --
        int BASE_COMMAND = 0x200;
        int COMMAND_CTL_BOARD_INIT_FAIL = BASE_COMMAND + 1;
        int COMMAND_CTL_CMOS_INIT_FAIL = BASE_COMMAND + 2;
        int COMMAND_CTL_SET_LED_FAIL = BASE_COMMAND + 3;
        int COMMAND_CTL_GET_IMAGE_FAIL = BASE_COMMAND + 4;
        int COMMAND_CTL_MIRROR_IMAGE_FAIL = BASE_COMMAND + 5;
        int COMMAND_CTL_SET_GAIN_FAIL = BASE_COMMAND + 6;
        int COMMAND_CTL_DOWN_EEPROM_FAIL = BASE_COMMAND + 7;
        int COMMAND_CTL_UPGRADE_EEPROM_FAIL = BASE_COMMAND + 8;
        int COMMAND_CTL_RESET_FAIL = BASE_COMMAND + 9;
        // -- info --
        int BASE_INFO = 0x400;
        int INFO_NOT_ENOUGH_BATTERY = BASE_INFO + 2;
    }

    public enum ORIENTATION_TYPE {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * Passed to SmartUV when it is created and through changeResolution; the one-argument
     * constructor picks VGA.
     */
    public enum RESOLUTION_TYPE {
        VGA,
        SVGA,
        HD720,
        UXGA
    }
}
