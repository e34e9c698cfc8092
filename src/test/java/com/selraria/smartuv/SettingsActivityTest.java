/*
 * Runs SettingsActivity against the firmware server and UsbCamera. It checks the version texts,
 * which server files appear in the release and debug lists, and that the release list stores the
 * latest version. It also checks that an upgrade writes the exact file padded to whole blocks and
 * resets the camera once. open passes the debug extra through the intent. waitForList polls until
 * the list has the expected number of rows, then compares each row's text.
 */
package com.selraria.smartuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selraria.smartuv.model.PreferenceModel;
import com.selraria.smartuv.stubs.UsbCamera;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.Arrays;

public class SettingsActivityTest extends FirmwareServerTest {
    ActivityController<SettingsActivity> controller;
    SettingsActivity activity;

    void open(boolean debug) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("debug", debug);
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ListView list() {
        return activity.findViewById(R.id.lvFirmware);
    }

    void waitForList(String... items) {
        waitFor(() -> list().getCount() == items.length);
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], list().getItemAtPosition(i));
        }
    }

    @Test
    public void showsVersionsAndStoresTheLatestFirmware() throws Exception {
        // Only "1.10 build 1" is listed: the release list shows a single latest entry and leaves
        // out the _test file, even though 1.20 is higher.
        serve("smtuv_1.05_7.bin", "smtuv_1.10_1.bin", "smtuv_1.06_12.bin", "smtuv_1.20_1_test.bin");
        UsbCamera.attach();
        open(false);
        assertEquals("SmartUV 1.0", text(R.id.tvAppVersion));
        // The camera reports 1.05 build 7, which onConnected formats into this text.
        waitFor(() -> text(R.id.tvFirmwareVersion).equals("Firmware 1.05 build 7"));
        waitForList("1.10 build 1");
        assertEquals("1.10", PreferenceModel.getInstance(activity).getLastestVersion());
    }

    @Test
    public void debugListsTheTestBuilds() throws Exception {
        serve("smtuv_1.05_7.bin", "smtuv_1.20_1_test.bin", "smtuv_1.20_2_test.bin");
        open(true);
        // Test builds are listed with the higher build first, and debug mode stores no latest
        // version.
        waitForList("1.20 build 2", "1.20 build 1");
        assertNull(PreferenceModel.getInstance(activity).getLastestVersion());
    }

    void upgrade() {
        UsbCamera.attach();
        open(false);
        // Waits for the connection first, because a tap while disconnected only shows the
        // not-found message.
        waitFor(() -> activity.connected);
        waitForList("1.06 build 2");
        // Tapping row 0 opens the confirm dialog, and its positive button starts the download and
        // the write.
        list().performItemClick(null, 0, 0);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.msg_update_done).equals(dialogMessage()));
    }

    @Test
    public void chosenFirmwareIsWrittenToTheCamera() throws Exception {
        serve("smtuv_1.05_7.bin", "smtuv_1.06_2.bin");
        upgrade();

        // 40000 bytes go as three blocks, the last padded with 0xFF
        byte[] firmware = Files.readAllBytes(file("smtuv_1.06_2.bin").toPath());
        byte[] written = UsbCamera.eeprom.toByteArray();
        // 40000 / 16384 rounds up to 3, so 49152 bytes are both announced and written.
        assertEquals(3 * 16384, UsbCamera.announcedSize);
        assertEquals(3 * 16384, written.length);
        // Only the first 40000 bytes must match the file; the rest is padding.
        assertArrayEquals(firmware, Arrays.copyOf(written, firmware.length));
        assertEquals((byte) 0xFF, written[written.length - 1]);
        assertEquals(1, UsbCamera.resets);
    }

    @Test
    public void firmwareOfWholeBlocksIsAnnouncedAtItsSize() throws Exception {
        serve("smtuv_1.05_7.bin", "smtuv_1.06_2.bin");
        // Overwritten with exactly two blocks, so no padding is needed and the announced size
        // equals the file size of 32768.
        Files.write(file("smtuv_1.06_2.bin").toPath(), new byte[2 * 16384]);
        upgrade();
        assertEquals(2 * 16384, UsbCamera.announcedSize);
    }

    @Test
    public void serverErrorShowsTheModelsCode() throws Exception {
        // With only a test build on the server the release request fails. The model's code 2 must
        // appear in brackets after msg_error.
        serve("smtuv_1.20_1_test.bin");
        open(false);
        waitFor(() -> (activity.getString(R.string.msg_error) + "[2]").equals(dialogMessage()));
    }
}
