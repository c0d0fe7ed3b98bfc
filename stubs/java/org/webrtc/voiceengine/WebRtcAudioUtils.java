// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media.
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {

    private static boolean sUseWebRtcBasedAcousticEchoCanceler;

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        sUseWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static synchronized boolean useWebRtcBasedAcousticEchoCanceler() {
        return sUseWebRtcBasedAcousticEchoCanceler;
    }
}
