/*
 * Stand-in for the phone's launcher, with Robolectric playing Android. It starts the firmware
 * server stand-in over stubs/firmware and points the app at it, plugs in the USB camera stand-in,
 * then launches the activity that the manifest marks MAIN/LAUNCHER as a phone would, follows the
 * activities it starts until one stays, brings that one to resumed, and prints which activity is
 * showing and the text of its visible views.
 */
package com.selraria.smartuv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(PhoneLauncher.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        FirmwareServer server = new FirmwareServer(new File("stubs/firmware"), 0);
        System.setProperty("smartuv.server.url", server.url());
        UsbCamera.attach();

        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Activity activity = start(intent);
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && activity.isFinishing()) {
            activity = start(intent);
        }
        ShadowLooper.idleMainLooper();

        System.out.println("Showing: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
