// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Writes its session description from the streams and tracks it was given, and on a remote
 * description hands its observer the remote stream that description names. Its stats count the
 * packets the far end reported lost.
 */
public class PeerConnection {

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    private final RTCConfiguration mConfiguration;
    private final Observer mObserver;
    private final List<MediaStream> mLocalStreams = new ArrayList<>();
    private final String mSessionId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
    private SessionDescription mRemote;
    private MediaStream mRemoteStream;
    private long mPacketsLost;
    private boolean mClosed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        mConfiguration = configuration;
        mObserver = observer;
    }

    public boolean addStream(MediaStream stream) {
        return mLocalStreams.add(stream);
    }

    public void createOffer(SdpObserver observer) {
        // Calls the observer at once on the calling thread, where the engine answers later on its
        // signaling thread.
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(false)));
    }

    /** Answers the remote offer: receives what it offers, sends what was added here. */
    public void createAnswer(SdpObserver observer) {
        if (mRemote == null || mRemote.type != SessionDescription.Type.OFFER) {
            observer.onCreateFailure("No remote offer to answer");
            return;
        }
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(true)));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        // Always succeeds and stores nothing, where the engine checks the description against the
        // signaling state and can fail.
        observer.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        if (mClosed) {
            observer.onSetFailure("Closed");
            return;
        }
        mRemote = sdp;
        MediaStream stream = streamOf(sdp.description);
        // Only an offer's stream reaches onAddStream here, while the engine also reports the
        // streams a remote answer names.
        if (stream != null && sdp.type == SessionDescription.Type.OFFER) {
            mRemoteStream = stream;
            mObserver.onAddStream(stream);
        }
        observer.onSetSuccess();
    }

    public RTCConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * The far end's receiver report: in the engine it comes in RTCP over the media path, which
     * the stand-in lacks, so the client passes it in.
     */
    public void onReceiverReport(long packetsLost) {
        mPacketsLost += packetsLost;
    }

    /**
     * Delivers one entry holding only packetsLost, at once, where the engine reports every stats
     * object later on its own thread.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, Object> members = new HashMap<>();
        members.put("packetsLost", mPacketsLost);
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        stats.put("RTCRemoteInboundRtpVideoStream", new RTCStats(members));
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    public void close() {
        if (!mClosed && mRemoteStream != null) {
            mObserver.onRemoveStream(mRemoteStream);
        }
        mClosed = true;
    }

    private String describe(boolean answer) {
        // The description holds only m= and msid lines, without the ICE, fingerprint and codec
        // attributes the engine writes.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + mSessionId + " 1 IN IP4 127.0.0.1\r\ns=-");
        if (answer) {
            for (String line : mRemote.description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    sdp.append("\r\n").append(line).append("\r\na=recvonly");
                }
            }
        }
        for (MediaStream stream : mLocalStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:").append(stream.getId()).append(' ').append(track.id());
            }
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:").append(stream.getId()).append(' ').append(track.id());
            }
        }
        return sdp.toString();
    }

    /** The stream the description's a=msid lines name, with a track of each kind its m= lines give. */
    private static MediaStream streamOf(String description) {
        MediaStream stream = null;
        String kind = null;
        for (String line : description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:") && kind != null) {
                String[] ids = line.substring(7).split(" ");
                if (stream == null) {
                    stream = new MediaStream(ids[0]);
                }
                if (kind.equals("video")) {
                    stream.addTrack(new VideoTrack(ids[1]));
                } else {
                    stream.addTrack(new AudioTrack(ids[1]));
                }
            }
        }
        return stream;
    }
}
