// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media.
package org.webrtc;

/** Takes the frames of a video track. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
