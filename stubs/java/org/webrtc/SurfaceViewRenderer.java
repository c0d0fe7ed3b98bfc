// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A plain view that counts the frames it is given and reports the first and each size change. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private RendererCommon.RendererEvents mEvents;
    private RendererCommon.ScalingType mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean mInitialised;
    private int mFrameCount;
    private int mFrameWidth;
    private int mFrameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        mEvents = events;
        mInitialised = true;
    }

    public void release() {
        mInitialised = false;
        mEvents = null;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        mScalingType = scalingType;
    }

    public RendererCommon.ScalingType getScalingType() {
        return mScalingType;
    }

    public int getFrameCount() {
        return mFrameCount;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!mInitialised) {
            return;
        }
        mFrameCount++;
        RendererCommon.RendererEvents events = mEvents;
        if (events != null) {
            if (mFrameCount == 1) {
                events.onFirstFrameRendered();
            }
            if (frame.getRotatedWidth() != mFrameWidth || frame.getRotatedHeight() != mFrameHeight) {
                mFrameWidth = frame.getRotatedWidth();
                mFrameHeight = frame.getRotatedHeight();
                events.onFrameResolutionChanged(mFrameWidth, mFrameHeight, 0);
            }
        }
    }
}
