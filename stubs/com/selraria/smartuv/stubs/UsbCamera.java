/*
 * Stand-in for the SmartUV USB UV camera and for the system's answer to a USB permission request.
 * No such device is here: attach() lists a camera with its vendor and product ids in Robolectric's
 * UsbManager, the Connection shadow answers the camera's control and bulk transfers, and the
 * PermissionAnswer shadow sends the permission PendingIntent as the system does once the user
 * has answered. Tests set what the camera reports and read what it received in the fields below.
 */
package com.selraria.smartuv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;

public class UsbCamera {
    public static final int VENDOR_ID = 0x1866;
    public static final int PRODUCT_ID = 0xA057;
    static final int BLOCK = 16384;
    static final int FRAME_MILLIS = 30;

    /** What the camera reports; set by a test before it connects. */
    public static volatile boolean grantPermission = true;
    public static volatile byte[] firmware = {1, 5, 7};
    public static volatile int batteryStatus = 1;
    public static volatile int batteryVolt = 4000;

    /** What the camera received. */
    public static volatile int width = 640;
    public static volatile int height = 480;
    public static volatile int exposure;
    public static volatile boolean verticalMirror;
    public static volatile int frames;
    public static volatile int resets;
    public static volatile long announcedSize;
    public static final ByteArrayOutputStream eeprom = new ByteArrayOutputStream();

    static UsbDevice device;
    static byte[] frame = new byte[0];
    static int frameOffset;
    static boolean expectExposure;

    public static synchronized UsbDevice attach() {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "SmartUV", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "SmartUV", 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Selraria", "SmartUV",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** Unplugs the camera: it leaves the device list and the system's detach broadcast goes out. */
    public static synchronized void detach() {
        shadowOf(usbManager()).removeUsbDevice(device);
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        device = null;
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Unplugged, with what it reports back at its defaults and nothing received. */
    public static synchronized void reset() {
        device = null;
        grantPermission = true;
        firmware = new byte[]{1, 5, 7};
        batteryStatus = 1;
        batteryVolt = 4000;
        width = 640;
        height = 480;
        exposure = 0;
        verticalMirror = false;
        frames = 0;
        resets = 0;
        announcedSize = 0;
        eeprom.reset();
        frame = new byte[0];
        expectExposure = false;
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    static synchronized int control(int request, int value, int index, byte[] data) {
        if (device == null) {
            return -1;
        }
        java.util.Arrays.fill(data, (byte) 0);
        data[0] = 1;
        switch (request & 0xFF) {
            case 0xC2: // board init: the firmware version
                System.arraycopy(firmware, 0, data, 0, 3);
                break;
            case 0xC3: // CMOS init: the resolution
                switch (value & 0xFF) {
                    case 0x06: width = 640; height = 480; break;
                    case 0x03: width = 800; height = 450; break;
                    case 0x08: width = 1280; height = 720; break;
                    case 0x02: width = 1600; height = 900; break;
                    default: return -1;
                }
                break;
            case 0xC6: // get image: one frame of grey bytes on the next bulk IN reads
                frame = new byte[width * height];
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = (byte) (i % width + i / width + frames);
                }
                frameOffset = 0;
                frames++;
                break;
            case 0xDB: // gain and shutter: the exposure follows as a bulk OUT write
                expectExposure = true;
                break;
            case 0xDC: // mirror
                verticalMirror = (value & 0xFF) == 0;
                break;
            case 0xDD: // battery: status, then the volt big-endian
                data[0] = (byte) batteryStatus;
                data[2] = (byte) (batteryVolt >> 8);
                data[3] = (byte) batteryVolt;
                break;
            case 0xCA: // download EEPROM: the announced size in two halves
                announcedSize = ((value & 0xFFFFL) << 16) | (index & 0xFFFF);
                eeprom.reset();
                break;
            case 0xCF: // upgrade EEPROM
                data[0] = (byte) (eeprom.size() == announcedSize ? 1 : 0);
                break;
            case 0xFF: // reset
                resets++;
                break;
            case 0xC4: // LED
                break;
            default:
                return -1;
        }
        return data.length;
    }

    static synchronized int bulk(UsbEndpoint endpoint, byte[] buffer, int length) {
        if (device == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (expectExposure && length == 6) {
                expectExposure = false;
                exposure = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8;
            } else {
                eeprom.write(buffer, 0, length);
            }
            return length;
        }
        if (frameOffset >= frame.length) {
            return -1;
        }
        java.util.Arrays.fill(buffer, 0, length, (byte) 0);
        int count = Math.min(length, frame.length - frameOffset);
        System.arraycopy(frame, frameOffset, buffer, 0, count);
        frameOffset += count;
        return length;
    }

    /** The camera on an open UsbDeviceConnection. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private volatile boolean open = true;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return open && device != null;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return open;
        }

        @Implementation
        protected void close() {
            open = false;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if ((request & 0xFF) == 0xC6) {
                // a camera's frame rate, in real time: Robolectric's SystemClock only moves its clock
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            return open ? control(request, value, index, buffer) : -1;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return open ? bulk(endpoint, buffer, length) : -1;
        }
    }

    /** The system's answer once the user has answered the permission dialog. */
    @Implements(UsbManager.class)
    public static class PermissionAnswer extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice usbDevice, PendingIntent pendingIntent) {
            Intent answer = new Intent();
            answer.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
            answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grantPermission);
            try {
                pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
