// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

public class PeerConnectionFactory {

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer);
    }

    public MediaStream createLocalMediaStream(String id) {
        return new MediaStream(id);
    }

    /**
     * Takes no source, unlike the engine's createVideoTrack(id, VideoSource).
     */
    public VideoTrack createVideoTrack(String id) {
        return new VideoTrack(id);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }
}
