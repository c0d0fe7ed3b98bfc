// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    private final List<VideoSink> mSinks = new CopyOnWriteArrayList<>();

    public VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        // A null sink is stored here; the real addSink throws IllegalArgumentException.
        if (!mSinks.contains(sink)) {
            mSinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        mSinks.remove(sink);
    }

    /** Hands a captured frame to every sink, as the engine does. */
    public void deliverFrame(VideoFrame frame) {
        for (VideoSink sink : mSinks) {
            sink.onFrame(frame);
        }
    }
}
