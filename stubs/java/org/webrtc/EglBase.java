// Stand-in for the WebRTC engine (org.webrtc), whose native code cannot load on this JVM: the
// members this project calls, with no media transport.
package org.webrtc;

/** The shared drawing context of the renderers; the stand-in draws nothing, so it only has identity. */
public class EglBase {

    public interface Context {
    }

    private final Context mContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }
}
