package com.selraria.smartuv.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selraria.smartuv.AppTest;
import com.selraria.smartuv.stubs.UsbCamera;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class SmartUVManagerTest extends AppTest {
    @Test
    public void reusedMessageTakesEachNewDataFromTheStart() {
        UsbMessage message = new UsbMessage();
        message.setCommand((byte) 0x40, (byte) 0xC4, (short) 0, (short) 0, new byte[]{1, 2, 3, 4}, (byte) 4);
        // The second payload has the same length as the first, so the assertion only passes if the
        // new bytes replace the old ones rather than being added after them.
        message.setCommand((byte) 0x40, (byte) 0xC4, (short) 0, (short) 0, new byte[]{5, 6, 7, 8}, (byte) 4);
        assertArrayEquals(new byte[]{5, 6, 7, 8}, message.getCommandData().array());
        // This is the other setCommand overload, which takes value and index as separate bytes; it
        // must also overwrite the earlier data.
        message.setCommand((byte) 0x40, (byte) 0xC4, (byte) 1, (byte) 0, (byte) 0, (byte) 0, new byte[]{9, 9, 9, 9}, (byte) 4);
        assertArrayEquals(new byte[]{9, 9, 9, 9}, message.getCommandData().array());

        message.setBulkData(new byte[16384]);
        // A full 16384-byte block is followed by a one-byte payload, and index 0 must then hold 7,
        // so the short payload is written from the start of the buffer.
        message.setBulkData(new byte[]{7});
        assertEquals(7, message.getBulkData()[0]);
    }

    @Test
    public void connectingAgainStopsTheEarlierReader() {
        SmartUVManager manager = new SmartUVManager(RuntimeEnvironment.getApplication());
        manager.setDeviceCallback(new SmartUVManager.DeviceCallback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onReceiveBatteryStatus(Battery battery) {
            }

            @Override
            public void onError(int error_code) {
            }

            @Override
            public void onDisConnected(int error_code) {
            }
        });
        UsbCamera.attach();
        manager.connectDevice();
        // mSmartUV is private and is read by reflection; the test waits until it is filled before
        // keeping the first instance.
        waitFor(() -> ReflectionHelpers.getField(manager, "mSmartUV") != null);
        SmartUV first = ReflectionHelpers.getField(manager, "mSmartUV");
        manager.connectDevice();
        waitFor(() -> ReflectionHelpers.getField(manager, "mSmartUV") != first);
        // The replaced instance must have its allStop flag set, which is how its reader is told to
        // stop.
        assertTrue(ReflectionHelpers.<Boolean>getField(first, "allStop"));
        // Disconnects so the second reader does not keep running after the test.
        manager.disconnectDevice();
    }
}
