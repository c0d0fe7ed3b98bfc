// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

public class MediaStreamTrack {

    private final String mId;

    protected MediaStreamTrack(String id) {
        mId = id;
    }

    public String id() {
        return mId;
    }
}
