// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media.
package org.webrtc;

/** One frame of a video track: its size, rotation and time. The stand-in carries no pixels. */
public class VideoFrame {

    private final int mWidth;
    private final int mHeight;
    private final int mRotation;
    private final long mTimestampNs;

    public VideoFrame(int width, int height, int rotation, long timestampNs) {
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        mTimestampNs = timestampNs;
    }

    public int getRotatedWidth() {
        return mRotation % 180 == 0 ? mWidth : mHeight;
    }

    public int getRotatedHeight() {
        return mRotation % 180 == 0 ? mHeight : mWidth;
    }

    public long getTimestampNs() {
        return mTimestampNs;
    }
}
