// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

import java.util.Map;

public class RTCStats {

    private final Map<String, Object> mMembers;

    /**
     * Takes only the members map; the real constructor also takes a timestamp, type and id.
     */
    public RTCStats(Map<String, Object> members) {
        mMembers = members;
    }

    public Map<String, Object> getMembers() {
        return mMembers;
    }
}
