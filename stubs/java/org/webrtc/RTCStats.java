// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

import java.util.Map;

public class RTCStats {

    private final String mType;
    private final Map<String, Object> mMembers;

    public RTCStats(String type, Map<String, Object> members) {
        mType = type;
        mMembers = members;
    }

    public String getType() {
        return mType;
    }

    public Map<String, Object> getMembers() {
        return mMembers;
    }
}
