// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {

    private final Map<String, RTCStats> mStats;

    /**
     * Takes only the stats map; the real constructor also takes a timestamp.
     */
    public RTCStatsReport(Map<String, RTCStats> stats) {
        mStats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return mStats;
    }
}
