/*
 * Shows a live camera picture in a view of fixed width and 16:9 height. resume opens the camera
 * that mCamForwards picks and starts its preview, and pause releases it. switchCameras and the
 * flash setters change that state and reapply it to any open camera. The surface callbacks only
 * track whether the holder is ready, and startPreview attaches the display only when it is.
 */
package com.lanlara.b2c.SDK;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * The camera preview shown before a call: opens the forward (front) or back camera, shows it,
 * switches between them and drives the torch.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Activity mActivity;
    private final int mWidth;
    private boolean mCamForwards;
    private boolean mFlashActive;
    private Camera mCamera;
    private boolean mSurfaceReady;

    public CameraPreview(Activity activity, boolean camForwards, int width) {
        super(activity);
        mActivity = activity;
        mCamForwards = camForwards;
        mWidth = width;
        getHolder().addCallback(this);
    }

    /** Opens the camera and starts the preview. */
    public void resume() {
        // Already open: a second resume does nothing rather than opening the camera twice.
        if (mCamera != null) {
            return;
        }
        int id = findCamera(mCamForwards ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        // Camera.open throws when the camera is busy or absent, as with findCamera's fallback id 0
        // on a device without cameras; mCamera then stays null, so the other methods do nothing.
        try {
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
            mCamera = null;
            return;
        }
        applyFlash();
        startPreview();
    }

    /** Stops the preview and releases the camera for others. */
    public void pause() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Switches between the front and back cameras; returns true when now on the front one. */
    public boolean switchCameras() {
        // The flag flips even while the camera is closed, so the next resume opens the other
        // camera; an open camera is reopened at once.
        mCamForwards = !mCamForwards;
        if (mCamera != null) {
            pause();
            resume();
        }
        return mCamForwards;
    }

    /** Turns the torch on or off; returns the new state. */
    public boolean toggleFlash() {
        setFlashActive(!mFlashActive);
        return mFlashActive;
    }

    public void setFlashActive(boolean active) {
        mFlashActive = active;
        applyFlash();
    }

    private void applyFlash() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = mFlashActive ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // A null list (no modes reported) still lets the mode be set; a list without the wanted
        // mode leaves the parameters untouched.
        if (modes == null || modes.contains(mode)) {
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            // Before surfaceCreated there is no display to attach; surfaceCreated reruns
            // startPreview later to attach it.
            if (mSurfaceReady) {
                mCamera.setPreviewDisplay(getHolder());
            }
            mCamera.setDisplayOrientation(mActivity.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
            mCamera.startPreview();
        } catch (IOException e) {
            pause();
        }
    }

    /** The id of the first camera facing that way, or 0 when there is none. */
    public static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return 0;
    }

    /**
     * In integer maths a width of 720 gives 720*16/9 = 1280. getDefaultSize uses that height only
     * when the parent leaves the height unspecified; under AT_MOST or EXACTLY the parent's height
     * is taken.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preview fills the given width at the camera's 16:9 frame.
        setMeasuredDimension(mWidth, getDefaultSize(mWidth * 16 / 9, heightMeasureSpec));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        // A preview started while the surface was missing ran without a display; stopping and
        // restarting it attaches the new surface.
        if (mCamera != null) {
            mCamera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Only the flag is cleared; the camera keeps its preview until pause is called.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }
}
