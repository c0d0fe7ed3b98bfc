// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String mId;

    public MediaStream(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }
}
