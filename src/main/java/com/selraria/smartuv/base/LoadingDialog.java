/*
 * Loading indicator dialog: a layout with no title and a transparent background over a light dim,
 * whose image runs a repeating animation. The animation is loaded and started once in the
 * constructor and restarted on every show, so each appearance begins from the first frame.
 */
package com.selraria.smartuv.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selraria.smartuv.R;

public class LoadingDialog extends Dialog {

    ImageView loadingImage;
    Animation mAnimation;

    public LoadingDialog(Context context) {
        super(context);

        // The no-title feature must be requested before setContentView, because Android rejects
        // window features requested after content is set.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.loading_dialog);

        loadingImage = findViewById(R.id.ivLoadingIndicator);
        mAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        loadingImage.startAnimation(mAnimation);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.RESTART);

        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.3f;
        getWindow().setAttributes(lpWindow);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    @Override
    public void show() {
        super.show();
        loadingImage.startAnimation(mAnimation);
    }
}
