// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media.
package org.webrtc;

public class MediaStreamTrack {

    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String mId;
    private final String mKind;
    private boolean mEnabled = true;

    protected MediaStreamTrack(String id, String kind) {
        mId = id;
        mKind = kind;
    }

    public String id() {
        return mId;
    }

    public String kind() {
        return mKind;
    }

    public boolean enabled() {
        return mEnabled;
    }

    public boolean setEnabled(boolean enable) {
        mEnabled = enable;
        return true;
    }
}
