// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

/** One frame of a video track: its NV21 pixels as the camera gave them, and its size. */
public class VideoFrame {

    private final byte[] mNv21;
    private final int mWidth;
    private final int mHeight;

    /**
     * Holds raw NV21 bytes, not the real frame's Buffer, rotation and timestamp.
     */
    public VideoFrame(byte[] nv21, int width, int height) {
        mNv21 = nv21;
        mWidth = width;
        mHeight = height;
    }

    public byte[] getNv21() {
        return mNv21;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
