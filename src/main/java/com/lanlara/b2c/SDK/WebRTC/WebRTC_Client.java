package com.lanlara.b2c.SDK.WebRTC;

import android.hardware.Camera;
import android.view.MotionEvent;

/** The call client: signs in to the call server, publishes the camera and reports to the screen. */
@SuppressWarnings("deprecation")
public class WebRTC_Client {

    private final Activity_WebRTCBase mScreen;
    private boolean mFlashActive;
    private boolean mRecordingStarted;

    WebRTC_Client(Activity_WebRTCBase screen, int maxPeers, boolean camForwards, boolean flash, boolean echoCancel) {
        mScreen = screen;
        mFlashActive = flash;
    }

    void start() {
    }

    void hangUp() {
    }

    void switchCamera() {
    }

    public void toggleFlash() {
        mFlashActive = !mFlashActive;
    }

    public boolean isFlashActive() {
        return mFlashActive;
    }

    public void takePhoto(Camera.PictureCallback callback) {
    }

    public boolean recordingStarted() {
        return mRecordingStarted;
    }

    public void handleTouch(MotionEvent event) {
    }

    public void cleanUp() {
    }
}
