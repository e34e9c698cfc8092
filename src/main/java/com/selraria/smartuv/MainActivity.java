/*
 * Runs the main screen for a USB-attached UV camera shown beside the phone's own camera, either
 * side by side (dual) or UV only. Connecting builds a SmartUVManager whose DeviceCallback reports
 * connect, disconnect, battery status and errors. On connect the UV stream starts, and each frame
 * becomes a Bitmap on a worker thread that is held in bm for display and capture. startPreview and
 * stopPreview keep the UV stream and the phone camera in step. setUI and setMode post all view
 * changes to the UI thread, so callbacks from other threads can call them, and captures are
 * written as JPEGs through MediaStore or to external storage.
 */
package com.selraria.smartuv;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selraria.smartuv.base.BaseActivity;
import com.selraria.smartuv.model.PreferenceModel;
import com.selraria.smartuv.sdk.Battery;
import com.selraria.smartuv.sdk.CapturedData;
import com.selraria.smartuv.sdk.ImageUtils;
import com.selraria.smartuv.sdk.SmartUVManager;
import com.selraria.smartuv.sdk.Trace;
import com.selraria.smartuv.walkthrought.WalkthroughtActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Connection state lives in the connected, started and charging flags. Device callbacks, clicks
 * and lifecycle methods all read these flags and reset them together. Every view is looked up
 * again on each resume.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "MainActivity";
    private Button btn_device_connect;
    private TextView tv_device_connect;
    private Button btn_capture;
    private Button btnDebug;
    Button btn_change_camera;
    private LinearLayout ll_toggle;
    /**
     * Static, so the opened phone camera and the chosen facing outlive this instance.
     * getCameraInstance opens a camera only when this is null, which is why releaseCamera must
     * null it before a facing switch can take effect.
     */
    static Camera mCamera;
    /**
     * True selects the front camera. onCreate resets it to true, and the resolution listener
     * forces it back to true when the back camera is in use.
     */
    static boolean isFrontCamera = true;
    CameraPreview mCameraPreview;
    private FrameLayout preview;
    private RelativeLayout rlCamera;
    RelativeLayout rlSmartuv;
    private ImageView iv_connect_icon;
    SeekBar sb;
    private SeekBar sb2;
    ImageView img_view;
    /**
     * Latest UV frame as a Bitmap, written by the ProcessImage worker and read by capture. Until
     * the first frame is decoded it is null: a UV capture then shows a retry message and a dual
     * capture saves nothing.
     */
    Bitmap bm;
    private Button btn_mode, btnSetting;
    /**
     * Last resolution chosen in the popup; connectDevice resets it to VGA before each connection.
     */
    SmartUVManager.RESOLUTION_TYPE CURRENT_RESOLUTION = SmartUVManager.RESOLUTION_TYPE.VGA;
    boolean connected = false;
    boolean started = false;
    boolean charging = false;
    /**
     * Lets the low-battery dialog appear once per run of warning reports. The error, full, high,
     * mid, low and unknown statuses rearm it, as do connect and disconnect; zero and charging do
     * not.
     */
    boolean firstWarnning = true;
    /**
     * Last battery report handled. Null means the next report is processed whatever its status.
     */
    Battery batteryLevel = null;
    /**
     * Set while a ProcessImage worker is decoding a frame. Frames that arrive in the meantime are
     * dropped rather than queued.
     */
    boolean processing = false;

    enum UI_TYPE {
        CONNECTED, DISCONNECTED, START, STOP
    }

    enum SCREEN_MODE {
        MODE_UV,
        MODE_DUAL
    }

    SCREEN_MODE CURRENT_MODE = SCREEN_MODE.MODE_DUAL;

    /**
     * Rotation in degrees used in three places: the phone camera's display orientation, the
     * cropped camera image in dual capture, and images saved below Android Q. On Android Q and
     * later, pictureDegree is used for saved images instead.
     */
    final int screenDegree = 270;
    final int pictureDegree = 0;

    /**
     * Null until connectDevice runs, and set back to null by disconnectDevice.
     */
    SmartUVManager smartUVManager;
    /**
     * Screen size in pixels, cached by initData for sizing the camera preview and for the crop in
     * dual capture.
     */
    int screenWidth, screenHeight;

    RelativeLayout rl_change_camera;

    private LinearLayout ll_charging;
    private RelativeLayout rl_guide;

    /**************************************************************************************
     * 리졸루션
     ****************************************************************************************/
    private RelativeLayout rl_resolution;
    private LinearLayout ll_popup_resolution;
    private RadioGroup rg_resolution;
    private RadioButton rb_resolution1;
    private RadioButton rb_resolution2;
    private RadioButton rb_resolution3;
    private RadioButton rb_resolution4;
    private ImageView iv_resolution;
    private TextView tv_resolution;

    private RelativeLayout rl_battery;
    private ImageView ivBattery;
    private ImageView ivBattery2;

    /**
     * Receives device events from SmartUVManager. Its methods change the shared flags directly and
     * route view work through setUI or runOnUiThread.
     */
    SmartUVManager.DeviceCallback deviceCallback = new SmartUVManager.DeviceCallback() {
        @Override
        public void onConnected() {
            // The first element of the reported firmware versions is taken as the device's current
            // version.
            String currentversion = smartUVManager.getFirmwareVersion()[0];
            String lastversion = PreferenceModel.getInstance(MainActivity.this).getLastestVersion();

            connected = true;
            charging = false;
            batteryLevel = null;
            setUI(UI_TYPE.CONNECTED);
            firstWarnning = true;
            // With no stored latest version, or one that matches, streaming starts at once.
            // Otherwise a dialog offers the settings screen, and only its cancel button goes on to
            // start the stream.
            if (null == lastversion || currentversion.equals(lastversion)) {
                smartUVManager.setPreviewCallback(mPreviewCallback);
                startPreview();
            } else {
                showDialog(getString(R.string.firmware), getString(R.string.msg_exist_lastest_version) + "\n" +
                                getString(R.string.currentversion) + ":" + currentversion + "\n" +
                                getString(R.string.lastestversion) + ":" + lastversion,
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Leaving for settings runs onPause, which disconnects the device,
                                // so the stream is not started from this path.
                                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                intent.putExtra("debug", false);
                                startActivity(intent);
                            }
                        }, null, null, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                smartUVManager.setPreviewCallback(mPreviewCallback);
                                startPreview();
                            }
                        });
            }
        }

        @Override
        public void onDisConnected(int errorCode) {
            // Flags are cleared before the dialog is shown, so later clicks treat the device as
            // gone.
            connected = false;
            started = false;
            charging = false;
            batteryLevel = null;
            setUI(UI_TYPE.DISCONNECTED);
            firstWarnning = true;
            // Any code other than USB_PERMISSION_DENY and DEVICE_FIND_FAIL is reported as a
            // detached device.
            switch (errorCode) {
                case SmartUVManager.ERROR_CODE.USB_PERMISSION_DENY: {
                    showDialog(null, getString(R.string.msg_permission_denied), null, null, getString(R.string.ok), null, null, null);
                }
                break;
                case SmartUVManager.ERROR_CODE.DEVICE_FIND_FAIL: {
                    showDialog(null, getString(R.string.msg_not_found_device), getString(android.R.string.ok), null, null, null, null, null);
                }
                break;
                default: {
                    showDialog(null, getString(R.string.msg_detached_device), null, null, getString(R.string.ok), null, null, null);
                }
                break;
            }
        }

        @Override
        public void onReceiveBatteryStatus(final Battery level) {
            // Reports with the same status as the last one are ignored. Because batteryLevel is
            // reset to null on connect and disconnect, the first report after either is always
            // shown, and one still on its way to the UI thread at a disconnect is dropped there.
            if (null != batteryLevel && batteryLevel.getStatus() == level.getStatus()) {
                return;
            }
            batteryLevel = level;
            // The runnable reads batteryLevel again instead of level. It therefore sees the latest
            // report, or null if a disconnect came first.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null == batteryLevel) {
                        return;
                    }
                    int battery = batteryLevel.getStatus();

                    // Each status picks a pair of icons, with -1 handled like ERROR. Only
                    // WARNNING, ZERO and CHARGING do anything beyond that.
                    if (battery == -1 || battery == Battery.BATTERY_STATUS.ERROR.value()) {
                        charging = false;
                        ivBattery.setBackgroundResource(R.drawable.icon_bettery_error);
                        ivBattery2.setBackgroundResource(R.drawable.icon_bettery_uv3);
                        firstWarnning = true;
                    } else if (battery == Battery.BATTERY_STATUS.FULL.value()) {
                        charging = false;
                        ivBattery.setBackgroundResource(R.drawable.icon_bettery_100);
                        ivBattery2.setBackgroundResource(R.drawable.icon_bettery_uv);
                        firstWarnning = true;
                    } else if (battery == Battery.BATTERY_STATUS.HIGH.value()) {
                        charging = false;
                        ivBattery.setBackgroundResource(R.drawable.icon_bettery_80);
                        ivBattery2.setBackgroundResource(R.drawable.icon_bettery_uv);
                        firstWarnning = true;
                    } else if (battery == Battery.BATTERY_STATUS.MID.value()) {
                        charging = false;
                        ivBattery.setBackgroundResource(R.drawable.icon_bettery_60);
                        ivBattery2.setBackgroundResource(R.drawable.icon_bettery_uv);
                        firstWarnning = true;
                    } else if (battery == Battery.BATTERY_STATUS.LOW.value()) {
                        charging = false;
                        ivBattery.setBackgroundResource(R.drawable.icon_bettery_40);
                        ivBattery2.setBackgroundResource(R.drawable.icon_bettery_uv);
                        firstWarnning = true;
                    } else if (battery == Battery.BATTERY_STATUS.WARNNING.value()) {
                        charging = false;
                        ivBattery.setBackgroundResource(R.drawable.icon_bettery_20);
                        ivBattery2.setBackgroundResource(R.drawable.icon_bettery_uv2);

                        // The dialog shows only on the first WARNNING after firstWarnning was
                        // rearmed. For example, WARNNING, then CHARGING, then WARNNING shows it
                        // once, because CHARGING does not rearm the flag.
                        if (firstWarnning) {
                            firstWarnning = false;
                            showDialog(getString(R.string.battery), getString(R.string.msg_not_enough_battery)
                                    , null, null, getString(R.string.ok), null, null, null);
                        }
                    } else if (battery == Battery.BATTERY_STATUS.ZERO.value()) {
                        charging = false;
                        ivBattery.setBackgroundResource(R.drawable.icon_bettery_zero);
                        ivBattery2.setBackgroundResource(R.drawable.icon_bettery_uv3);

                        // At zero the dialog shows, both streams stop if running, and the device
                        // is disconnected. The disconnect clears batteryLevel, so the trace below
                        // throws, and that exception is caught and printed.
                        showDialog(getString(R.string.battery), getString(R.string.msg_not_enough_battery2)
                                , null, null, getString(R.string.ok), null, null, null);
                        if (connected && started) {
                            stopPreview();
                        }
                        disconnectDevice();
                    } else if (battery == Battery.BATTERY_STATUS.CHARGING.value()) {
                        // Charging stops the streams and shows the charging overlay. While
                        // charging is true, the connect and mode buttons ignore clicks.
                        charging = true;
                        ivBattery.setBackgroundResource(R.drawable.icon_bettery_charge);
                        ivBattery2.setBackgroundResource(R.drawable.icon_bettery_uv);
                        stopPreview();
                    } else {
                        charging = false;
                        ll_charging.setVisibility(View.GONE);
                        firstWarnning = true;
                    }

                    // Overlay visibility follows the charging flag, so any report other than
                    // charging hides it.
                    if (charging) {
                        ll_charging.setVisibility(View.VISIBLE);
                    } else {
                        ll_charging.setVisibility(View.GONE);
                    }

                    try {
                        Trace.d("level " + batteryLevel.getStatus() + " v" + batteryLevel.getVolt());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        @Override
        public void onError(int errorCode) {
            // Errors are shown only while connected, so any error that arrives after a disconnect
            // is not shown.
            if (connected) {
                showDialog(null, getString(R.string.msg_error) + "[" + errorCode + "]", null, null, getString(R.string.ok), null, null, null);
            }
        }
    };
    /**
     * Receives UV frames from SmartUVManager and hands each one to a ProcessImage worker, unless a
     * worker is still busy.
     */
    SmartUVManager.PreviewCallback mPreviewCallback = new SmartUVManager.PreviewCallback() {
        @Override
        public void onPreviewFrame(CapturedData capturedData) {
            if (processing) {
                Trace.e("drop frame data..");
                return;
            }

            // The flag is set before the worker starts, so a frame arriving right after this is
            // dropped rather than decoded alongside it.
            processing = true;
            new ProcessImage(capturedData).start();
        }

        @Override
        public void onError(int errorCode) {
            if (connected) {
                showDialog(null, getString(R.string.msg_error) + "[" + errorCode + "]", null, null, getString(R.string.ok), null, null, null);
            }
        }
    };

    /**
     * Decodes one CapturedData into a Bitmap away from the callback thread, then publishes it to
     * bm and to the image view.
     */
    class ProcessImage extends Thread {
        CapturedData capturedData;

        ProcessImage(CapturedData _capturedData) {
            capturedData = _capturedData;
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            // bm is replaced here on the worker thread, before the UI post. A capture can
            // therefore read the new frame before it appears on screen.
            bm = ImageUtils.getBitmap(capturedData);
            // The captured buffer is released as soon as the Bitmap exists; capturedData must not
            // be read after this.
            capturedData.release();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    img_view.setImageBitmap(null);
                    img_view.setImageBitmap(bm);
                    // processing is cleared only after the frame is shown, so the next frame is
                    // accepted only once this one is on screen.
                    processing = false;
                }
            });
        }
    }

    /**
     * Views, data and listeners are set up on every resume rather than once in onCreate. initData
     * also forces dual mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initView();
        initData();
        setListener();
    }

    /**
     * Leaving the screen stops the UV stream, disconnects the device and closes the phone camera,
     * so each return starts disconnected and the user must connect again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (connected) {
            if (started) {
                stopPreview();
            }
            disconnectDevice();
        }
        releaseCamera();
        connected = false;
        started = false;
        charging = false;
        batteryLevel = null;
        setUI(UI_TYPE.DISCONNECTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Missing camera and storage permissions are requested here; any denial finishes the
        // activity in onRequestPermissionsResult.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkPermission();
        isFrontCamera = true;
    }

    @Override
    protected void onDestroy() {
        // The shutter sound player created with this instance is released before the activity is
        // torn down.
        sound.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; only the finish button closes the activity.
        showDialog(null, getString(R.string.msg_finish),
                getString(R.string.finish),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                }, null, null, getString(android.R.string.cancel), null);
    }

    void initView() {
        // Must run before initData, setListener and setUI, which all use the fields filled here.
        btnDebug = findViewById(R.id.btnDebug);
        btn_device_connect = findViewById(R.id.btn_device_connect);
        tv_device_connect = findViewById(R.id.tv_device_connect);
        tv_device_connect.setTextColor(Color.parseColor("#676767"));
        btn_capture = findViewById(R.id.btn_capture);
        btn_change_camera = findViewById(R.id.btn_change_camera);
        sb = findViewById(R.id.sb);
        sb.setEnabled(false);
        sb2 = findViewById(R.id.sb2);
        sb2.setEnabled(false);
        img_view = findViewById(R.id.img_view);
        btn_mode = findViewById(R.id.btn_mode);
        btnSetting = findViewById(R.id.btnSetting);
        iv_connect_icon = findViewById(R.id.iv_connect_icon);
        iv_connect_icon.setBackgroundResource(R.drawable.icon_off);

        preview = findViewById(R.id.preview);
        rlCamera = findViewById(R.id.rlCamera);
        rlSmartuv = findViewById(R.id.rlSmartuv);

        ll_toggle = findViewById(R.id.ll_toggle);
        ll_charging = findViewById(R.id.ll_charging);
        /**************************************************************************************
         * 리졸루션
         ****************************************************************************************/
        rl_resolution = findViewById(R.id.rl_resolution);
        ll_popup_resolution = findViewById(R.id.ll_popup_resolution);
        rg_resolution = findViewById(R.id.rg_resolution);
        rb_resolution1 = findViewById(R.id.rb_resolution1);
        rb_resolution2 = findViewById(R.id.rb_resolution2);
        rb_resolution3 = findViewById(R.id.rb_resolution3);
        rb_resolution4 = findViewById(R.id.rb_resolution4);
        iv_resolution = findViewById(R.id.iv_resolution);
        tv_resolution = findViewById(R.id.tv_resolution);
        /**************************************************************************************
         * 배터리
         ****************************************************************************************/
        rl_battery = findViewById(R.id.rl_battery);
        ivBattery = findViewById(R.id.ivBattery);
        ivBattery2 = findViewById(R.id.ivBattery2);

        rl_change_camera = findViewById(R.id.rl_change_camera);
        rl_guide = findViewById(R.id.rl_guide);
    }

    void initData() {
        Context con = getApplicationContext();
        // The exposure bar is given a range of 0 to 10000 here.
        DisplayMetrics dm = con.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        sb.setMax(10000);
        setMode(SCREEN_MODE.MODE_DUAL);
    }

    /**
     * Any tap on a radio button closes the popup, including a tap on the button already checked,
     * for which the group's change listener does not fire.
     */
    View.OnClickListener mRadioButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != ll_popup_resolution && ll_popup_resolution.getVisibility() == View.VISIBLE) {
                ll_popup_resolution.setVisibility(View.GONE);
            }
        }
    };
    RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps the checked button to a resolution. When a manager exists the resolution is
            // applied to the device, and the phone camera is reopened facing front if the back
            // camera was in use.
            switch (checkedId) {
                case R.id.rb_resolution1:
                    setResolution(SmartUVManager.RESOLUTION_TYPE.UXGA);
                    break;
                case R.id.rb_resolution2:
                    setResolution(SmartUVManager.RESOLUTION_TYPE.HD720);
                    break;
                case R.id.rb_resolution3:
                    setResolution(SmartUVManager.RESOLUTION_TYPE.SVGA);
                    break;
                case R.id.rb_resolution4:
                    setResolution(SmartUVManager.RESOLUTION_TYPE.VGA);
                    break;
            }

            if (null != ll_popup_resolution && ll_popup_resolution.getVisibility() == View.VISIBLE) {
                ll_popup_resolution.setVisibility(View.GONE);
            }

            // Without a manager the choice only updates the popup, and connectDevice resets it to
            // VGA later.
            if (null != smartUVManager) {
                smartUVManager.changeResolution(CURRENT_RESOLUTION);
                if (!isFrontCamera) {
                    isFrontCamera = true;
                    changeCamera();
                }
            }
        }
    };

    void setListener() {
        // Holding the debug button for 3000 ms opens the settings screen in debug mode; lifting
        // the finger or cancelling earlier removes the pending task. Returning true consumes each
        // touch, so the view's own click handling does not run for these events.
        btnDebug.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        emptyHandler.postDelayed(openDebugSettings, 3000);
                        break;
                    case MotionEvent.ACTION_UP:
                        emptyHandler.removeCallbacks(openDebugSettings);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        emptyHandler.removeCallbacks(openDebugSettings);
                        break;
                }
                return true;
            }
        });

        // Because onResume calls setListener again, each resume replaces these listeners rather
        // than adding more.
        btnDebug.setOnClickListener(this);
        btn_device_connect.setOnClickListener(this);
        rl_guide.setOnClickListener(this);
        btn_capture.setOnClickListener(this);
        btn_mode.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        btn_change_camera.setOnClickListener(this);
        rlSmartuv.setOnClickListener(this);
        preview.setOnClickListener(this);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Exposure is sent only when the thumb is released, offset by 200, so the bar's 0
                // to 10000 maps to 200 to 10200. setUI sets the bar to 2200, which sends nothing
                // until the user releases the thumb; at that point, if left there, 2400 is sent.
                int exposure = seekBar.getProgress() + 200;
                smartUVManager.setExposure(exposure);
            }
        });

        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Zoom follows the bar live. initCamera sets the bar's maximum to the camera's
                // maximum zoom.
                if (null != mCamera) {
                    Camera.Parameters parameters = mCamera.getParameters();
                    parameters.setZoom(progress);
                    mCamera.setParameters(parameters);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rl_resolution.setOnClickListener(this);
        ll_popup_resolution.setOnClickListener(this);
        rg_resolution.setOnCheckedChangeListener(mOnCheckedChangeListener);
        rb_resolution1.setOnClickListener(mRadioButtonOnClickListener);
        rb_resolution2.setOnClickListener(mRadioButtonOnClickListener);
        rb_resolution3.setOnClickListener(mRadioButtonOnClickListener);
        rb_resolution4.setOnClickListener(mRadioButtonOnClickListener);
    }

    @Override
    public void onClick(View v) {
        // Every click closes the popup first. As a result, the rl_resolution case below always
        // finds it hidden and shows it.
        ll_popup_resolution.setVisibility(View.GONE);
        switch (v.getId()) {
            case R.id.rl_guide:
                // The walkthrough is told which screen started it, and this activity finishes.
                Intent intent = new Intent(MainActivity.this, WalkthroughtActivity.class);
                intent.putExtra(WalkthroughtActivity.PREACTIVITY, "MainActivity");

                startActivity(intent);
                finish();
                break;
            case R.id.btnSetting: {
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                i.putExtra("debug", false);
                startActivity(i);
            }
            break;
            case R.id.btn_device_connect:
                // Ignored while charging. Otherwise, when connected, this one button toggles the
                // stream; when not connected, it connects.
                if (charging) {
                    return;
                }

                if (connected) {
                    if (started) {
                        stopPreview();
                    } else {
                        startPreview();
                    }
                } else {
                    connectDevice();
                }
                break;
            case R.id.btn_capture:
                // The loading indicator stays up until a save path calls hideLoading. In dual mode
                // that happens in previewCallback on the next camera frame.
                showLoading();
                playShutter();
                switch (CURRENT_MODE) {
                    case MODE_UV:
                        if (null != bm) {
                            saveFile(null, bm, FileName.UV.getValue());
                        } else {
                            new AlertDialog.Builder(this).setMessage(getString(R.string.msg_try_again)).setPositiveButton(getString(R.string.ok), null).show();
                        }

                        hideLoading();
                        break;
                    case MODE_DUAL:
                        // Dual capture installs a one-shot camera callback. On the next frame,
                        // that callback crops the camera image, combines it with bm and saves the
                        // result.
                        mCamera.setPreviewCallback(previewCallback);

                        break;
                }
                break;
            case R.id.btn_change_camera:
                // Flipping the facing and reopening goes through initCamera, which releases the
                // old camera first. The UV image is also set to vertical mirroring.
                isFrontCamera = !isFrontCamera;
                changeCamera();
                smartUVManager.setMirrorImage(SmartUVManager.ORIENTATION_TYPE.VERTICAL);
                break;

            case R.id.rlSmartuv:
                // A tap on the UV area toggles the overlay controls, but only in UV mode while
                // streaming.
                if (connected && started) {
                    switch (CURRENT_MODE) {
                        case MODE_UV:
                            if (rl_resolution.getVisibility() == View.VISIBLE) {
                                rl_resolution.setVisibility(View.GONE);
                                ll_popup_resolution.setVisibility(View.GONE);
                                rl_guide.setVisibility(View.GONE);
                                rl_change_camera.setVisibility(View.GONE);
                                findViewById(R.id.upSeekbar).setVisibility(View.GONE);
                            } else {
                                rl_resolution.setVisibility(View.VISIBLE);
                                rl_guide.setVisibility(View.VISIBLE);
                                rl_change_camera.setVisibility(View.VISIBLE);
                                findViewById(R.id.upSeekbar).setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
                break;
            case R.id.rl_resolution:
                if (ll_popup_resolution.getVisibility() == View.VISIBLE) {
                    ll_popup_resolution.setVisibility(View.GONE);
                } else {
                    ll_popup_resolution.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.btn_mode:
                if (charging) {
                    return;
                }
                // The mode can change only while streaming and not charging; each tap swaps
                // between dual and UV.
                if (!started) {
                    return;
                }
                switch (CURRENT_MODE) {
                    case MODE_UV:
                        setMode(SCREEN_MODE.MODE_DUAL);
                        break;
                    case MODE_DUAL:
                        setMode(SCREEN_MODE.MODE_UV);
                        break;
                }
                break;
            default:
                break;
        }
    }

    static Camera getCameraInstance() {
        // Opens a camera only when none is held. The facing flag is read only at this moment, so
        // changing it has no effect until mCamera is released.
        if (mCamera == null) {
            if (isFrontCamera) {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
        }
        return mCamera;
    }

    public void releaseCamera() {
        // Detaches and drops the preview surface, empties the preview container and releases the
        // camera. Exceptions from a missing preview or camera are swallowed, so this can be called
        // when nothing is open.
        try {
            mCameraPreview.getHolder().removeCallback(mCameraPreview);
            mCameraPreview = null;
        } catch (Exception e) {
        }
        preview.removeAllViews();
        try {
            mCamera.release();
            mCamera = null;
        } catch (Exception e) {
        }
    }

    public void initCamera() {
        // Rebuilds the phone camera from scratch: releases any open camera, opens the current
        // facing, picks a preview size, sets up zoom and adds a new CameraPreview to the
        // container.
        releaseCamera();
        mCamera = getCameraInstance();
        mCamera.setDisplayOrientation(screenDegree);

        Camera.Parameters params = mCamera.getParameters();
        //사이즈
        int pW = 0;
        int pH = 0;
        // Keeps the last listed landscape size wider than 800 whose width-to-height ratio exceeds
        // 1.7; the distance check holds for any width below 10799. For sizes 1920x1080, 1280x720
        // and 640x480 in that order, both wide sizes pass and 1280x720 wins because it comes
        // later.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            int w = size.width;
            int h = size.height;
            if (w > h) {
                if (w > 800) {
                    if (Math.abs(800 - w) < 9999) {
                        if (((float) w / h) > 1.7) {
                            pW = w;
                            pH = h;
                        }
                    }
                }
            }
        }

        // With no match, the first supported size is used as it is.
        if (pW == 0 || pH == 0) {
            pW = params.getSupportedPreviewSizes().get(0).width;
            pH = params.getSupportedPreviewSizes().get(0).height;
        }

        params.setPreviewSize(pW, pH);

        Trace.e("PREVIEW width : " + pW + " height : " + pH);

        //줌
        if (params.isZoomSupported()) {
            findViewById(R.id.downSeekbar).setVisibility(View.VISIBLE);
            sb2.setMax(params.getMaxZoom());
            sb2.setProgress(params.getZoom());
            Trace.e("ZOOM : " + params.getZoom() + "~" + params.getMaxZoom());
        } else {
            findViewById(R.id.downSeekbar).setVisibility(View.GONE);
            Trace.e("This device not supported zoom");
        }

        mCamera.setParameters(params);

        mCameraPreview = new CameraPreview(this, mCamera);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.width = screenWidth;
        // The height keeps the preview's aspect across the full screen width, treating the size as
        // portrait because the display is rotated. For example, a 1080-pixel-wide screen with a
        // 1280x720 size gives 1080 / 720 * 1280 = 1920.
        lp.height = (int) (((float) screenWidth / pH) * pW);
        lp.gravity = Gravity.TOP;

        preview.addView(mCameraPreview, lp);

        Trace.e("LAYOUT width : " + lp.width + " height : " + lp.height);
    }

    public void changeCamera() {
        initCamera();
    }

    void startPreview() {
        // Starts the UV stream first and marks started. It then reopens and starts the phone
        // camera on the UI thread, skipping the camera start if a disconnect happened in between.
        smartUVManager.startPreview();
        started = true;
        setUI(UI_TYPE.START);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initCamera();
                if (connected && null != mCamera)
                    mCamera.startPreview();
            }
        });
    }

    void stopPreview() {
        // Stops the UV stream and then the phone camera, and releases the camera, so the next
        // startPreview reopens it.
        smartUVManager.stopPreview();
        started = false;
        setUI(UI_TYPE.STOP);
        if (connected && null != mCamera)
            mCamera.stopPreview();
        releaseCamera();
    }

    /**
     * 주어진 byte 배열 또는 Bitmap을 JPEG 이미지로 저장한다.
     */
    private void saveFile(byte[] data, Bitmap bm, int fileid) {
        try {
            // The name is the timestamp to the second, so two saves in the same second share a
            // name; below Q the second write replaces the first file. When both are given, data is
            // written instead of bm.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
            // On Android Q and later the image goes into MediaStore. Below Q it is written to a
            // folder under external storage and announced to the media scanner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();

                values.put(MediaStore.Images.Media.DISPLAY_NAME, timeStamp);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                final ContentResolver resolver = getContentResolver();
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert or a failed stream open becomes an IOException. The catch below
                // only logs it, so the user sees no message for a failed save.
                if (null == imageUri) {
                    throw new IOException("Failed to create new MediaStore record.");
                }
                try (OutputStream stream = resolver.openOutputStream(imageUri)) {
                    if (stream == null) {
                        throw new IOException("Failed to open output stream.");
                    } else {
                        if (null != data) {
                            // This branch rotates by pictureDegree, which is 0, while the pre-Q
                            // branch rotates by screenDegree, which is 270.
                            stream.write(ImageUtils.rotateBitmap(data, pictureDegree));
                        } else if (null != bm) {
                            ImageUtils.rotateBitmap(bm, pictureDegree).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        }

                        stream.flush();
                        stream.close();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            values.clear();
                            // IS_PENDING is set to 0 once the bytes are written and flushed.
                            values.put(MediaStore.Images.Media.IS_PENDING, 0);
                            resolver.update(imageUri, values, null, null);
                        }
                    }
                }
            } else {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleSunMirror";
                File dir = new File(path);
                // The folder is created on first use. If mkdirs fails, opening the file throws the
                // FileNotFoundException that is caught below.
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(path + "/" + timeStamp + ".jpg")) {
                    if (null != data) {
                        fos.write(ImageUtils.rotateBitmap(data, screenDegree));
                    } else if (null != bm) {
                        ImageUtils.rotateBitmap(bm, screenDegree).compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                }
                // The scanner broadcast makes the new file visible to gallery apps on these older
                // versions.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                        , Uri.parse("file://" + path + "/" + timeStamp + ".jpg")));
            }
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getMessage());
        }
    }

    /**
     * Numeric tags passed to saveFile as fileid. getFileName maps the same numbers back to labels
     * and returns error for any other number.
     */
    enum FileName {
        FULL(0), UV(1), Normal(2);

        private final int value;

        public int getValue() {
            return value;
        }

        FileName(int value) {
            this.value = value;
        }
    }

    public String getFileName(int value) {
        switch (value) {
            case 0:
                return "FULL";
            case 1:
                return "UV";
            case 2:
                return "Normal";
            default:
                return "error";
        }
    }

    void connectDevice() {
        // Tears down any existing manager first, then resets the resolution to VGA and connects a
        // new manager. The outcome arrives through deviceCallback.
        disconnectDevice();
        setResolution(SmartUVManager.RESOLUTION_TYPE.VGA);
        smartUVManager = new SmartUVManager(this);
        smartUVManager.setDeviceCallback(deviceCallback);
        smartUVManager.connectDevice();
    }

    void disconnectDevice() {
        // Flags and batteryLevel are cleared before the manager call. Calling this with no manager
        // only resets the flags and the UI.
        connected = false;
        started = false;
        charging = false;
        batteryLevel = null;
        if (null != smartUVManager) {
            smartUVManager.disconnectDevice();
            smartUVManager = null;
        }
        setUI(UI_TYPE.DISCONNECTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission finishes the activity; an empty result array leaves it open.
        boolean gr = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                gr = false;
        }
        if (!gr) {
            finish();
        }
    }

    void checkPermission() {
        // Collects only the permissions not yet granted and requests them in one call with request
        // code 0. Nothing is requested when all are already held.
        ArrayList<String> temp = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            temp.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            temp.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            temp.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (temp.size() > 0) {
            ActivityCompat.requestPermissions(this, temp.toArray(new String[temp.size()]), 0);
        }
    }

    void setUI(final UI_TYPE type) {
        // Applies one of four control layouts on the UI thread, each starting by forcing dual
        // mode. CONNECTED shows the battery without enabling controls, and START enables capture,
        // camera switch and both bars. DISCONNECTED and STOP disable them, with STOP keeping the
        // battery visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case CONNECTED:
                        setMode(SCREEN_MODE.MODE_DUAL);
                        sb.setProgress(2200);
                        rl_resolution.setVisibility(View.GONE);
                        rl_battery.setVisibility(View.VISIBLE);
                        ll_popup_resolution.setVisibility(View.GONE);
                        rl_guide.setVisibility(View.VISIBLE);
                        ll_charging.setVisibility(View.GONE);
                        break;
                    case DISCONNECTED:
                        setMode(SCREEN_MODE.MODE_DUAL);
                        ll_toggle.setVisibility(View.VISIBLE);
                        iv_connect_icon.setBackgroundResource(R.drawable.icon_off);
                        tv_device_connect.setTextColor(Color.parseColor("#676767"));
                        btn_capture.setEnabled(false);
                        btn_change_camera.setEnabled(false);
                        sb.setEnabled(false);
                        sb2.setEnabled(false);
                        rl_resolution.setVisibility(View.GONE);
                        rl_battery.setVisibility(View.GONE);
                        ll_popup_resolution.setVisibility(View.GONE);
                        rl_guide.setVisibility(View.VISIBLE);
                        ll_charging.setVisibility(View.GONE);
                        break;
                    case START:
                        setMode(SCREEN_MODE.MODE_DUAL);
                        ll_toggle.setVisibility(View.GONE);
                        iv_connect_icon.setBackgroundResource(R.drawable.icon_on);
                        tv_device_connect.setTextColor(Color.parseColor("#ffffff"));
                        btn_capture.setEnabled(true);
                        btn_change_camera.setEnabled(true);
                        sb.setEnabled(true);
                        sb2.setEnabled(true);
                        rl_resolution.setVisibility(View.VISIBLE);
                        rl_battery.setVisibility(View.VISIBLE);
                        ll_popup_resolution.setVisibility(View.GONE);
                        rl_guide.setVisibility(View.VISIBLE);
                        ll_charging.setVisibility(View.GONE);
                        break;
                    case STOP:
                        setMode(SCREEN_MODE.MODE_DUAL);
                        ll_toggle.setVisibility(View.VISIBLE);
                        iv_connect_icon.setBackgroundResource(R.drawable.icon_off);
                        tv_device_connect.setTextColor(Color.parseColor("#676767"));
                        btn_capture.setEnabled(false);
                        btn_change_camera.setEnabled(false);
                        sb.setEnabled(false);
                        sb2.setEnabled(false);
                        rl_resolution.setVisibility(View.GONE);
                        rl_battery.setVisibility(View.VISIBLE);
                        ll_popup_resolution.setVisibility(View.GONE);
                        rl_guide.setVisibility(View.VISIBLE);
                        ll_charging.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    void setMode(final SCREEN_MODE mode) {
        // CURRENT_MODE is assigned inside the posted runnable, so a caller off the UI thread still
        // sees the old mode until the runnable runs. Called from the UI thread, runOnUiThread runs
        // it at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (mode) {
                    case MODE_UV:
                        rlCamera.setVisibility(View.GONE);
                        rlSmartuv.setVisibility(View.VISIBLE);
                        btn_mode.setBackgroundResource(R.drawable.screen_h_3);
                        rl_resolution.setVisibility(View.GONE);
                        ll_popup_resolution.setVisibility(View.GONE);
                        rl_guide.setVisibility(View.GONE);
                        rl_change_camera.setVisibility(View.GONE);
                        findViewById(R.id.upSeekbar).setVisibility(View.GONE);
                        break;
                    case MODE_DUAL:
                        rlCamera.setVisibility(View.VISIBLE);
                        rlSmartuv.setVisibility(View.VISIBLE);
                        btn_mode.setBackgroundResource(R.drawable.screen_h_1);
                        rl_resolution.setVisibility(View.VISIBLE);
                        ll_popup_resolution.setVisibility(View.GONE);
                        rl_guide.setVisibility(View.VISIBLE);
                        rl_change_camera.setVisibility(View.VISIBLE);
                        findViewById(R.id.upSeekbar).setVisibility(View.VISIBLE);
                        break;
                }
                CURRENT_MODE = mode;
            }
        });
    }

    void setResolution(SmartUVManager.RESOLUTION_TYPE type) {
        // Records the resolution and highlights its radio button, icon and label. It runs on the
        // calling thread and does not talk to the device.
        CURRENT_RESOLUTION = type;
        switch (CURRENT_RESOLUTION) {
            case UXGA:
                rb_resolution1.setBackgroundResource(R.drawable.bg_resolution_selet);
                rb_resolution2.setBackgroundColor(Color.TRANSPARENT);
                rb_resolution3.setBackgroundColor(Color.TRANSPARENT);
                rb_resolution4.setBackgroundColor(Color.TRANSPARENT);
                iv_resolution.setBackgroundResource(R.drawable.img_169);
                tv_resolution.setText(getString(R.string.size_uxga));
                break;

            case HD720:
                rb_resolution1.setBackgroundColor(Color.TRANSPARENT);
                rb_resolution2.setBackgroundResource(R.drawable.bg_resolution_selet);
                rb_resolution3.setBackgroundColor(Color.TRANSPARENT);
                rb_resolution4.setBackgroundColor(Color.TRANSPARENT);
                iv_resolution.setBackgroundResource(R.drawable.img_169);
                tv_resolution.setText(getString(R.string.size_hd720));
                break;
            case SVGA:
                rb_resolution1.setBackgroundColor(Color.TRANSPARENT);
                rb_resolution2.setBackgroundColor(Color.TRANSPARENT);
                rb_resolution3.setBackgroundResource(R.drawable.bg_resolution_selet);
                rb_resolution4.setBackgroundColor(Color.TRANSPARENT);
                iv_resolution.setBackgroundResource(R.drawable.img_169);
                tv_resolution.setText(getString(R.string.size_svga));
                break;

            case VGA:
                rb_resolution1.setBackgroundColor(Color.TRANSPARENT);
                rb_resolution2.setBackgroundColor(Color.TRANSPARENT);
                rb_resolution3.setBackgroundColor(Color.TRANSPARENT);
                rb_resolution4.setBackgroundResource(R.drawable.bg_resolution_selet);
                iv_resolution.setBackgroundResource(R.drawable.img_43);
                tv_resolution.setText(getString(R.string.size_vga));
                break;
        }
    }

    /**
     * One-shot capture handler for dual mode. At the first frame it removes itself, crops part of
     * the preview, turns the crop upright and combines it with the latest UV Bitmap.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            mCamera.setPreviewCallback(null);
            // 입력(src) 이미지
            Camera.Parameters params = mCamera.getParameters();
            int w = params.getPreviewSize().width;
            int h = params.getPreviewSize().height;
            int format = params.getPreviewFormat();
            // The raw frame is wrapped using the preview's current size and format so
            // compressToJpeg can crop it.
            YuvImage image = new YuvImage(data, format, w, h, null);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Rect area;
            Bitmap bitmap;
            if (isFrontCamera) {
                // The crop is as tall as the frame and as wide as half the screen height, scaled
                // into frame pixels. With a 1280x720 frame on a 1080x2160 screen, sh = 720 / 1080
                // and l = 1440, so the front camera takes x from 0 to 720 and the back camera
                // takes x from 560 to 1280.
                float sh = (float) h / screenWidth;
                float l = sh * screenHeight;
                area = new Rect(0, 0, (int) (l / 2f), h);
                image.compressToJpeg(area, 50, out);

                // The front camera image is rotated by screenDegree like the preview and then
                // mirrored.
                bitmap = ImageUtils.mirrorBitmap(
                        ImageUtils.rotateBitmap(
                                BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
                                , screenDegree));
            } else {
                float sh = (float) h / screenWidth;
                float l = sh * screenHeight;
                area = new Rect((int) (w - l / 2f), 0, w, h);
                image.compressToJpeg(area, 50, out);

                bitmap = ImageUtils.rotateBitmap(BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
                        , screenDegree);
            }

            // With no UV frame yet, nothing is saved, but the loading indicator is still hidden.
            if (null != bm) {
                Bitmap bmm = ImageUtils.combineImages(bm, bitmap);

                saveFile(null, bmm, FileName.FULL.getValue());
            }
            hideLoading();
        }
    };

    /**
     * Created with the activity and released in onDestroy.
     */
    MediaActionSound sound = new MediaActionSound();

    void playShutter() {
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Posted by the debug button's touch handler, and run only if the press lasts 3000 ms.
     */
    Runnable openDebugSettings = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(MainActivity.this, SettingsActivity.class);
            i.putExtra("debug", true);
            startActivity(i);
        }
    };
}
