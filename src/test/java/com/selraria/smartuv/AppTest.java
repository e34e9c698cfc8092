package com.selraria.smartuv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.selraria.smartuv.model.FirmwareServerModel;
import com.selraria.smartuv.model.PreferenceModel;
import com.selraria.smartuv.stubs.UsbCamera;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The app as a fresh install, with the camera stand-in unplugged. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void freshApp() {
        // a reader left by an earlier test fails on its closed connection and reports to the
        // callbacks, which every SmartUVManager shares
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().matches("com\\.selraria\\.smartuv\\.sdk\\.SmartUV(\\$\\d+)?")));
        UsbCamera.reset();
        // the models are singletons that keep the first test's context
        ReflectionHelpers.setStaticField(PreferenceModel.class, "mPreferenceModel", null);
        ReflectionHelpers.setStaticField(FirmwareServerModel.class, "firmwareServerModel", null);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void clickDialog(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog showing now, or null. */
    public static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }
}
