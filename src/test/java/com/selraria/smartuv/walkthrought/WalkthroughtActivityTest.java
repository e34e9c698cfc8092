/*
 * Covers how the app starts. On first launch, the launcher intent opens WalkthroughtActivity with
 * three pages, clears the first-launch flag, and the Start button on the last page opens
 * MainActivity. Once the flag has been set with setFirst, the launcher goes straight to
 * MainActivity. The guide view on MainActivity finishes it and opens the pages again, this time
 * with Ok shown instead of Start. The static helpers launch whatever activity an intent names and
 * check the hand-off to MainActivity: the next started activity must be MainActivity and the
 * current one must be finishing.
 */
package com.selraria.smartuv.walkthrought;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.selraria.smartuv.AppTest;
import com.selraria.smartuv.MainActivity;
import com.selraria.smartuv.R;
import com.selraria.smartuv.model.PreferenceModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WalkthroughtActivityTest extends AppTest {
    static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test looks them up.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent launcherIntent() {
        // This is the intent a phone's launcher would send, resolved from the activity the
        // manifest marks MAIN/LAUNCHER.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    static void assertOpensMain(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** On the last page one button shows and the other is gone; the one shown opens MainActivity. */
    static void finishOnLastPage(Activity activity, int shown, int gone) {
        ViewPager pager = activity.findViewById(R.id.vp_walkthrought);
        // Index 2 is the last of the three pages; false jumps there without the smooth-scroll
        // animation.
        pager.setCurrentItem(2, false);
        // The pager may not have attached the last page's views yet, so the test waits until the
        // button can be found.
        waitFor(() -> pager.findViewById(shown) != null);
        assertEquals(View.GONE, pager.findViewById(gone).getVisibility());
        pager.findViewById(shown).performClick();
        waitFor(activity::isFinishing);
        assertOpensMain(activity);
    }

    @Test
    public void firstLaunchShowsThePagesAndStartOpensMain() throws Exception {
        Activity activity = launch(launcherIntent());
        assertTrue(activity instanceof WalkthroughtActivity);
        // Launching the walkthrough must clear the first-launch flag, so isFirst is already false
        // here.
        assertFalse(PreferenceModel.getInstance(activity).isFirst());

        ViewPager pager = activity.findViewById(R.id.vp_walkthrought);
        assertEquals(3, pager.getAdapter().getCount());
        // A click on the first page's view must move the pager on to page 1.
        pager.getChildAt(0).performClick();
        waitFor(() -> pager.getCurrentItem() == 1);
        finishOnLastPage(activity, R.id.btnStart, R.id.btnOk);
    }

    @Test
    public void laterLaunchGoesStraightToMain() throws Exception {
        // Marks the app as already launched, so the launcher intent ends in MainActivity without
        // showing the pages.
        PreferenceModel.getInstance(RuntimeEnvironment.getApplication()).setFirst();
        assertOpensMain(launch(launcherIntent()));
    }

    @Test
    public void guideOnMainShowsThePagesWithOk() throws Exception {
        PreferenceModel.getInstance(RuntimeEnvironment.getApplication()).setFirst();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_guide).performClick();
        // The guide view finishes MainActivity; the intent it started is then launched and must
        // show Ok with Start gone.
        assertTrue(main.isFinishing());

        finishOnLastPage(launch(shadowOf(main).getNextStartedActivity()), R.id.btnOk, R.id.btnStart);
    }
}
