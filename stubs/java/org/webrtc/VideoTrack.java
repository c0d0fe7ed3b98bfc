// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    private final List<VideoSink> mSinks = new CopyOnWriteArrayList<>();

    public VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        if (!mSinks.contains(sink)) {
            mSinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        mSinks.remove(sink);
    }

    /** Hands a frame to every sink, as the engine does with each captured or received frame. */
    public void deliverFrame(VideoFrame frame) {
        if (enabled()) {
            for (VideoSink sink : mSinks) {
                sink.onFrame(frame);
            }
        }
    }
}
