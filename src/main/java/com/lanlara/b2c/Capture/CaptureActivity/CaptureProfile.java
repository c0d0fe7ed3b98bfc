/*
 * Maps a capture quality to a fixed frame size that is kept with it, and MetaData copies that size
 * into the recorded metadata.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

/** The size and quality a photo or video is captured at. */
public class CaptureProfile {

    public final Capture.CaptureQuality mQuality;
    public final int mWidth;
    public final int mHeight;

    /**
     * Only quality, width and height are kept; mode is accepted but not stored.
     */
    private CaptureProfile(Capture.CaptureQuality quality, Capture.CaptureMode mode, int width, int height) {
        mQuality = quality;
        mWidth = width;
        mHeight = height;
    }

    /** MEDIUM is 640x480 (photos), HIGH is 1280x720 (the call's video). */
    public static CaptureProfile getCaptureProfile(Capture.CaptureQuality quality, Capture.CaptureMode mode) {
        // Every quality other than HIGH gets 640x480.
        if (quality == Capture.CaptureQuality.HIGH) {
            return new CaptureProfile(quality, mode, 1280, 720);
        }
        return new CaptureProfile(quality, mode, 640, 480);
    }
}
