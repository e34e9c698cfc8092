/*
 * Runs the walkthrough pager and acts on the messages its adapter sends. Launched with
 * "MainActivity" as the preActivity extra, it always shows the pages with the ok button. Otherwise
 * it shows them with the start button only when the preference reports a first run, and jumps
 * straight to MainActivity if not. Page taps and back presses move forward one page. FINISH, or
 * back on the last page, opens MainActivity and closes this activity.
 */
package com.selraria.smartuv.walkthrought;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.selraria.smartuv.MainActivity;
import com.selraria.smartuv.R;
import com.selraria.smartuv.model.PreferenceModel;

public class WalkthroughtActivity extends Activity {
    public static final String PREACTIVITY = "preActivity";
    ViewPager vp_walkthrought;

    String preActivity = null;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);  // HIDE StatusBar
        setContentView(R.layout.activity_walkthrought);

        preActivity = getIntent().getStringExtra(PREACTIVITY);
        // A revisit from MainActivity skips the first-run check and leaves the preference
        // untouched.
        if(preActivity != null && "MainActivity".equals(preActivity)) {
            vp_walkthrought = findViewById(R.id.vp_walkthrought);
            vp_walkthrought.setAdapter(new WalkThroughtAdapter(this, mHandler, false));
            return;
        }
        PreferenceModel pref = PreferenceModel.getInstance(this);
        if(pref.isFirst()) {
            // Updated as soon as the pages are shown, before the user reaches the end.
            pref.setFirst();
            vp_walkthrought = findViewById(R.id.vp_walkthrought);
            vp_walkthrought.setAdapter(new WalkThroughtAdapter(this, mHandler, true));
        }
        else {
            next();
        }
    }

    /**
     * A field initializer, so the handler exists before onCreate passes it to the adapter.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Index 2 is treated as the last page: from index 0 or 1 the pager scrolls one page
            // forward, at 2 it stays.
            if(vp_walkthrought.getCurrentItem() < 2) {
                vp_walkthrought.setCurrentItem(vp_walkthrought.getCurrentItem()+1, true);
            }
            if(msg.what == WalkThroughtAdapter.FINISH) {
                next();
            }
        }
    };

    void next() {
        Intent intent = new Intent(WalkthroughtActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing here means back from MainActivity does not return to the walkthrough.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back moves forward, for example index 1 goes to 2, and only on index 2 does it leave for
        // MainActivity.
        if(vp_walkthrought.getCurrentItem() < 2){
            vp_walkthrought.setCurrentItem(vp_walkthrought.getCurrentItem() + 1, true);
        }
        else {
            next();
        }
    }


}
