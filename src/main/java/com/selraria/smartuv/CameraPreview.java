/*
 * Shows a phone camera's preview on a SurfaceView. The constructor registers the view as its own
 * holder callback, and the camera is bound and started only once the surface has been created.
 * Size changes and destruction are not handled here.
 */
package com.selraria.smartuv;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selraria.smartuv.sdk.Trace;

import java.io.IOException;

/**
 * Shows the phone camera's preview: once the surface exists it is handed to the camera and the
 * preview starts.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * This view never stops the preview or releases the camera, so that is left to whoever passed
     * it in.
     */
    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Binding the holder comes before startPreview. If the bind throws, startPreview is
            // skipped and the error is only traced, so no preview appears.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Trace.e("Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
