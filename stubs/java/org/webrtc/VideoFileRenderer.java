// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the frames it is given to a Y4M file (I420), scaled to the output size. */
public class VideoFileRenderer implements VideoSink {

    private final OutputStream mOut;
    private final int mWidth;
    private final int mHeight;
    private boolean mReleased;

    public VideoFileRenderer(String outputFile, int outputFileWidth, int outputFileHeight, EglBase.Context sharedContext)
            throws IOException {
        mWidth = outputFileWidth;
        mHeight = outputFileHeight;
        mOut = new BufferedOutputStream(new FileOutputStream(outputFile));
        mOut.write(("YUV4MPEG2 C420 W" + mWidth + " H" + mHeight + " Ip F30:1 A1:1\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (mReleased) {
            return;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        byte[] nv21 = frame.getNv21();
        byte[] y = new byte[mWidth * mHeight];
        byte[] u = new byte[mWidth * mHeight / 4];
        byte[] v = new byte[mWidth * mHeight / 4];
        for (int row = 0; row < mHeight; row++) {
            for (int col = 0; col < mWidth; col++) {
                y[row * mWidth + col] = nv21[(row * h / mHeight) * w + col * w / mWidth];
            }
        }
        for (int row = 0; row < mHeight / 2; row++) {
            for (int col = 0; col < mWidth / 2; col++) {
                int from = w * h + (row * h / mHeight) * w + (col * w / mWidth) * 2;
                v[row * mWidth / 2 + col] = nv21[from];
                u[row * mWidth / 2 + col] = nv21[from + 1];
            }
        }
        try {
            mOut.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            mOut.write(y);
            mOut.write(u);
            mOut.write(v);
        } catch (IOException e) {
            mReleased = true;
        }
    }

    public synchronized void release() {
        mReleased = true;
        try {
            mOut.close();
        } catch (IOException e) {
            // Nothing more can be written.
        }
    }
}
