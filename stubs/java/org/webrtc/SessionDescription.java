// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

public class SessionDescription {

    /**
     * Lacks PRANSWER, which the real enum has.
     */
    public enum Type {OFFER, ANSWER}

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
