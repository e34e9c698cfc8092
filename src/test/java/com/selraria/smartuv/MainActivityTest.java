/*
 * Drives MainActivity through Robolectric against UsbCamera. The tests set its static fields
 * (attach, detach, battery status, permission) and read others back (frame count, width, exposure,
 * mirroring). Each test starts from an activity already set up with the camera unplugged, and
 * connect plugs the camera in, taps connect and waits for the first UV bitmap. Frames and device
 * reports come from other threads, so helpers poll the main looper through waitFor. A screen still
 * alive after a test is paused, stopped and destroyed so the next test starts with no open
 * connection.
 */
package com.selraria.smartuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.selraria.smartuv.model.PreferenceModel;
import com.selraria.smartuv.sdk.Battery;
import com.selraria.smartuv.stubs.UsbCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class MainActivityTest extends AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void open() {
        // setup takes the activity through create, start and resume, so the permission request
        // read by the first test has already been made.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Skipped for tests that have already destroyed the screen themselves.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    Bitmap uvImage() {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.img_view)).getDrawable();
        // Null until the first UV frame has been turned into a bitmap, which is what connect waits
        // for.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    void connect() {
        UsbCamera.attach();
        click(R.id.btn_device_connect);
        // The first bitmap shows the whole path from USB frames to the ImageView is working, not
        // just that the device opened.
        waitFor(() -> uvImage() != null);
    }

    void waitForDialog(int message) {
        waitFor(() -> activity.getString(message).equals(dialogMessage()));
    }

    void waitForFrames() {
        // Needs at least three frames beyond the current count. A setting changed just before the
        // call must therefore leave frames flowing rather than stalling the camera.
        int seen = UsbCamera.frames;
        waitFor(() -> UsbCamera.frames > seen + 2);
    }

    /**
     * Collects the bytes written to the MediaStore image URI with id 1, where the capture under
     * test is expected to save.
     */
    ByteArrayOutputStream savedImage() {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        return saved;
    }

    static void assertJpeg(ByteArrayOutputStream saved) {
        byte[] jpeg = saved.toByteArray();
        assertTrue(jpeg.length > 2);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the format is checked without decoding.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void asksForPermissionsAndClosesWhenOneIsDenied() {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // Only the first answer is a denial. The rest stay 0, which is PERMISSION_GRANTED, so a
        // single denial must be enough to close the screen.
        int[] answers = new int[asked.length];
        answers[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(0, asked, answers);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeFinishing() {
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.msg_finish), dialogMessage());
        assertFalse(activity.isFinishing());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectShowsTheUvImageBesideThePhoneCamera() {
        connect();
        // The 640x480 frame arrives turned a quarter turn, hence 480 wide and 640 high.
        assertEquals(480, uvImage().getWidth());
        assertEquals(640, uvImage().getHeight());
        assertTrue(shadowOf(MainActivity.mCamera).isPreviewing());
        assertEquals(View.VISIBLE, visibility(R.id.rlCamera));
    }

    @Test
    public void connectWithoutCameraSaysNotFound() {
        click(R.id.btn_device_connect);
        // Without attach the device search fails, and this must appear as the not-found message.
        waitForDialog(R.string.msg_not_found_device);
    }

    @Test
    public void deniedUsbPermissionIsShown() {
        UsbCamera.grantPermission = false;
        UsbCamera.attach();
        click(R.id.btn_device_connect);
        waitForDialog(R.string.msg_permission_denied);
    }

    @Test
    public void unpluggingIsShown() {
        connect();
        // detach drops the link from the camera's side. The screen must show the detached message
        // and clear its connected flag.
        UsbCamera.detach();
        waitForDialog(R.string.msg_detached_device);
        assertFalse(activity.connected);
    }

    @Test
    public void unpluggingAnotherDeviceKeepsTheCamera() {
        connect();
        // A USB device built with its own path and ids, so the detach broadcast below names some
        // device other than the camera.
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/009", 1, 2, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        // Frames still arriving after the broadcast show that the connection really stayed open.
        waitForFrames();
        assertTrue(activity.connected);
        assertNull(dialogMessage());
    }

    @Test
    public void batteryReportLandingAfterDisconnectIsDropped() throws InterruptedException {
        Battery charging = ReflectionHelpers.callConstructor(Battery.class,
                ClassParameter.from(int.class, Battery.BATTERY_STATUS.CHARGING.value()), ClassParameter.from(int.class, 4000));
        // The report arrives from another thread and posts its UI update. Disconnecting before the
        // main looper runs that update means the late update must not show the charging panel.
        Thread camera = new Thread(() -> activity.deviceCallback.onReceiveBatteryStatus(charging));
        camera.start();
        camera.join();
        activity.disconnectDevice();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, visibility(R.id.ll_charging));
    }

    @Test
    public void closingTheScreenClosesItsDialogs() {
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.msg_finish), dialogMessage());
        // The latest dialog must be gone after destroy, including one opened directly through
        // showDialog.
        activity.showDialog(null, "pending", null, null, null, null, null, null);
        controller.pause().stop().destroy();
        assertNull(dialogMessage());
    }

    @Test
    public void connectButtonStopsAndRestartsThePreview() throws InterruptedException {
        connect();
        // A second tap while started stops both the UV stream and the phone camera, which becomes
        // null.
        click(R.id.btn_device_connect);
        assertFalse(activity.started);
        assertNull(MainActivity.mCamera);
        int stopped = UsbCamera.frames;
        // Allowing at most one more frame in 300 ms covers a frame already in flight when stop was
        // tapped.
        Thread.sleep(300);
        assertTrue(UsbCamera.frames <= stopped + 1);
        click(R.id.btn_device_connect);
        assertTrue(shadowOf(MainActivity.mCamera).isPreviewing());
        // A third tap restarts both, and new frames show that the UV stream resumed as well.
        waitFor(() -> UsbCamera.frames > stopped + 2);
    }

    @Test
    public void modeSwitchesOnlyWhileStarted() {
        // Before connecting, the mode button changes nothing, so the camera layout stays visible.
        click(R.id.btn_mode);
        assertEquals(View.VISIBLE, visibility(R.id.rlCamera));
        connect();
        click(R.id.btn_mode);
        assertEquals(View.GONE, visibility(R.id.rlCamera));
        click(R.id.btn_mode);
        assertEquals(View.VISIBLE, visibility(R.id.rlCamera));
    }

    @Test
    public void pickedResolutionReachesTheCamera() {
        connect();
        click(R.id.rl_resolution);
        assertEquals(View.VISIBLE, visibility(R.id.ll_popup_resolution));
        // The camera records the requested width of 800, and the frame comes back turned a quarter
        // turn as a 450x800 bitmap.
        click(R.id.rb_resolution3);
        assertEquals(View.GONE, visibility(R.id.ll_popup_resolution));
        waitFor(() -> uvImage().getHeight() == 800);
        assertEquals(450, uvImage().getWidth());
        assertEquals(800, UsbCamera.width);
    }

    @Test
    public void exposureBarReachesTheCamera() {
        connect();
        SeekBar bar = activity.findViewById(R.id.sb);
        bar.setProgress(5000);
        // Setting the progress in code does not fire onStopTrackingTouch, so the listener is
        // called directly to send the value.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> UsbCamera.exposure == 5200);
        waitForFrames();
    }

    @Test
    public void switchingThePhoneCameraMirrorsTheUvImage() {
        connect();
        click(R.id.btn_change_camera);
        // The click leaves isFrontCamera false and must turn on vertical mirroring in UsbCamera,
        // with frames still flowing afterwards.
        assertFalse(MainActivity.isFrontCamera);
        waitFor(() -> UsbCamera.verticalMirror);
        waitForFrames();
    }

    @Test
    public void lowBatteryWarnsOncePerPeriodAndChargingStopsThePreview() {
        connect();
        // Status 5 raises the low-battery warning. The dialog is dismissed so later checks see
        // only new dialogs.
        UsbCamera.batteryStatus = 5;
        waitForDialog(R.string.msg_not_enough_battery);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Status 7 shows the charging panel and stops the preview, and the connect button cannot
        // restart it while charging.
        UsbCamera.batteryStatus = 7;
        waitFor(() -> visibility(R.id.ll_charging) == View.VISIBLE);
        assertFalse(activity.started);
        click(R.id.btn_device_connect);
        assertFalse(activity.started);

        // Going back to 5 hides the panel with no second warning, since one was already given in
        // this period.
        UsbCamera.batteryStatus = 5;
        waitFor(() -> visibility(R.id.ll_charging) == View.GONE);
        assertNull(dialogMessage());
        // Status 4, confirmed through batteryLevel, ends the period, so the next 5 warns again.
        UsbCamera.batteryStatus = 4;
        waitFor(() -> activity.batteryLevel.getStatus() == 4);
        UsbCamera.batteryStatus = 5;
        waitForDialog(R.string.msg_not_enough_battery);
    }

    @Test
    public void emptyBatteryDisconnects() {
        connect();
        // Status 6 shows the second battery message and tears the connection down completely,
        // leaving no manager.
        UsbCamera.batteryStatus = 6;
        waitForDialog(R.string.msg_not_enough_battery2);
        assertFalse(activity.connected);
        assertNull(activity.smartUVManager);
    }

    @Test
    public void captureInUvModeSavesTheUvImage() {
        connect();
        // In UV mode the capture saves at once. The dual capture below has to wait for a phone
        // preview frame.
        click(R.id.btn_mode);
        ByteArrayOutputStream saved = savedImage();
        click(R.id.btn_capture);
        assertJpeg(saved);
    }

    @Test
    public void captureWithoutFrameAsksToTryAgain() {
        // UV mode is forced without connecting, so there is no UV bitmap to save.
        activity.CURRENT_MODE = MainActivity.SCREEN_MODE.MODE_UV;
        click(R.id.btn_capture);
        assertEquals(activity.getString(R.string.msg_try_again), dialogMessage());
    }

    @Test
    public void dualCaptureCombinesThePhoneCameraFrameWithTheUvImage() {
        connect();
        ByteArrayOutputStream saved = savedImage();
        click(R.id.btn_capture);
        Camera.Size size = MainActivity.mCamera.getParameters().getPreviewSize();
        // NV21 holds width*height luma bytes plus half as many chroma bytes, hence the factor 3/2.
        // Every byte is set to mid grey 0x80.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0x80);
        // The capture completes only after a phone preview frame arrives, so the JPEG is checked
        // after the callback has been fed.
        shadowOf(MainActivity.mCamera).invokePreviewCallback(nv21);
        assertJpeg(saved);
        // the UV image (480x640) over the phone's 240x176 crop scaled to its width: both 480x352
        Bitmap combined = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(480, combined.getWidth());
        assertEquals(704, combined.getHeight());
    }

    @Test
    public void newerFirmwareIsOfferedOnConnect() {
        // A stored latest version above the camera's 1.05 makes connect offer an update before
        // starting. Declining with the negative button lets the connection continue to the first
        // UV image.
        PreferenceModel.getInstance(activity).setLastestVersion("1.06");
        UsbCamera.attach();
        click(R.id.btn_device_connect);
        waitFor(() -> dialogMessage() != null && dialogMessage().startsWith(activity.getString(R.string.msg_exist_lastest_version)));
        assertTrue(dialogMessage().contains("1.05"));
        assertFalse(activity.started);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> uvImage() != null);
    }
}
