// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    public AudioTrack(String id) {
        super(id);
    }
}
