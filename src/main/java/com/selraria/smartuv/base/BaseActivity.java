/*
 * Base activity that gives screens extending it a fullscreen, screen-kept-on window, a loading
 * indicator that the user cannot cancel, and one alert popup that each new request replaces.
 * showLoading and hideLoading may be called from any thread and move the dialog calls onto the UI
 * thread. showDialog posts its work to emptyHandler and keeps the result in popupDialog, closing
 * any earlier popup first. onDestroy clears queued posts and closes both dialogs.
 */
package com.selraria.smartuv.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.selraria.smartuv.sdk.Trace;

public class BaseActivity extends Activity {

    LoadingDialog dialog;

    AlertDialog popupDialog;

    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the activity; posted popup work runs there, and onDestroy removes whatever is
     * still queued.
     */
    public Handler emptyHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 프로그레스바 지정
        dialog = new LoadingDialog(this);

        // 프로그레스바가 켜져 있을 때 사용자가 취소시키는 것을 방지
        dialog.setCanceledOnTouchOutside(false);
        // This also blocks the back key, so the indicator closes only through hideLoading or
        // onDestroy.
        dialog.setCancelable(false);
    }

    /**
     * The dialogs close with the window they belong to, and a popup whose show is still posted is
     * dropped.
     */
    @Override
    protected void onDestroy() {
        emptyHandler.removeCallbacksAndMessages(null);
        hideDialog();
        dialog.dismiss();
        super.onDestroy();
    }

    /**
     * The isShowing check runs on the caller's thread, while show goes through runOnUiThread,
     * which runs it at once on the UI thread and posts it from any other thread.
     */
    public void showLoading() {
        if (!dialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Works like showLoading in reverse; when the indicator is not showing, nothing is queued.
     */
    public void hideLoading() {
        if (dialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }

    public void showDialog(final String title, final String message, final String positiveButton,
                           final DialogInterface.OnClickListener positiveListener, final String neutralButton,
                           final DialogInterface.OnClickListener neutralListener, final String negativeButton,
                           final DialogInterface.OnClickListener negativeListener){

        // Logged before posting, so each request is traced even if the activity is destroyed
        // before the popup appears; a null title or message prints as the text null.
        Trace.e(title+" "+message);

        emptyHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dismisses and clears any earlier popup, so a second showDialog replaces the
                // first instead of stacking on it.
                hideDialog();
                popupDialog = new AlertDialog.Builder(BaseActivity.this).create();
                if(title!=null){
                    popupDialog.setTitle(title);
                }
                if(message!=null){
                    popupDialog.setMessage(message);
                }
                // A null label leaves that button out; with all three null the popup has no
                // buttons and, being non-cancelable, closes only through a later showDialog or
                // onDestroy.
                if(positiveButton!=null) popupDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButton, positiveListener);
                if(neutralButton!=null) popupDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButton, neutralListener);
                if(negativeButton!=null) popupDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButton, negativeListener);
                popupDialog.setCanceledOnTouchOutside(false);
                popupDialog.setCancelable(false);
                popupDialog.show();
            }
        });

    }

    /**
     * Dismisses only while still visible but always drops the reference, so a popup already closed
     * by a button click is simply forgotten.
     */
    private void hideDialog(){

        if(popupDialog!=null){
            if(popupDialog.isShowing()) popupDialog.dismiss();
            popupDialog = null;
        }

    }
}
