/*
 * Robolectric tests that run the call screen end to end against the server that
 * CallServerStandIn.ensureRunning gives before each test. Most tests go through startCall, which
 * logs in, opens the screen and uses pressLive to press Live and wait until both the server log
 * and the client show a started recording. The tests then play the far end with mServer.command.
 * They check what the app sent by counting and waiting on server log lines, and they read views,
 * toasts and private WebRTC_Client fields through reflection. CallScreen.closeAll runs after every
 * test.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlara.b2c.CallServerStandIn;
import com.lanlara.b2c.Login.LoginScreen;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.CameraPreview;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SurfaceViewRenderer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest {

    @After
    public void tearDown() {
        CallScreen.closeAll();
    }

    /**
     * Prefix of the server log line for a publish message from the app; stopOrBackEndsTheCall
     * counts and waits on it to know that a new call reached the server.
     */
    private static final String PUBLISH = "app> {\"type\":\"publish\"";
    private CallServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = CallServerStandIn.ensureRunning();
    }

    /**
     * Casts the found view to TextView, so a missing id gives a NullPointerException and a view of
     * another type gives a ClassCastException, not a failed assert.
     */
    static String text(CallScreen screen, int id) {
        return ((TextView) screen.activity.findViewById(id)).getText().toString();
    }

    /**
     * Logs in through CallScreen.loginAndLaunch and hands the resulting intent to startCallWith,
     * so the returned screen is already recording.
     */
    CallScreen startCall() throws Exception {
        return startCallWith(mServer, CallScreen.loginAndLaunch());
    }

    /** Opens a call screen for the call, then presses Live on it. */
    static CallScreen startCallWith(CallServerStandIn server, Intent call) {
        return pressLive(server, CallScreen.open(call));
    }

    /** Presses Live on an open call screen and waits until the server records the call. */
    static CallScreen pressLive(CallServerStandIn server, CallScreen screen) {
        // Read before the click and passed to waitFor, so the wait is measured against the
        // Recording started lines already logged.
        int recordings = server.count("Recording started");
        CallScreenTest.holderButton(screen, R.id.startHolder).performClick();
        server.waitFor("Recording started", recordings);
        // A reconnect on the way leaves no client for its first three seconds.
        LoginScreen.waitUntil(() -> screen.activity.mWebRTC_Client != null && screen.activity.mWebRTC_Client.recordingStarted()
                && screen.activity.findViewById(R.id.busyLayout).getVisibility() == View.GONE);
        return screen;
    }

    void agentJoins(CallScreen screen) throws Exception {
        mServer.command("agent join");
        LoginScreen.waitUntil(() -> "Recording".equals(text(screen, R.id.status_text)));
    }

    static Camera clientCamera(CallScreen screen) throws Exception {
        // Reads the private field mCamera by reflection; if the field is renamed in WebRTC_Client,
        // getDeclaredField throws NoSuchFieldException in every test that uses this.
        Field field = WebRTC_Client.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(screen.activity.mWebRTC_Client);
    }

    @Test
    public void liveStartsTheCallAndRecordingClearsTheBusyPanel() throws Exception {
        // Opens the screen without pressLive, so the state right after the click can be seen
        // before any waiting.
        CallScreen screen = CallScreen.open();
        View live = CallScreenTest.holderButton(screen, R.id.startHolder);
        live.performClick();
        // These asserts come straight after the click, before any wait, so they check what the
        // click itself sets: the busy panel, its label, the title, the button colour and its
        // running animation.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.busyLayout).getVisibility());
        assertEquals("Please wait...", text(screen, R.id.busySpinnerLabel));
        assertEquals("Waiting For Agent", text(screen, R.id.titleTextView));
        assertEquals(0xFFE51C23, CallScreenTest.colourOf(live));
        assertNotNull(live.getAnimation());

        LoginScreen.waitUntil(() -> screen.activity.findViewById(R.id.busyLayout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.bookmarkButton).getVisibility());
        assertTrue(mServer.last("logged in").contains("(app version v2.0.8)"));
        // The null check gives a plain assert failure, not a NullPointerException inside stun,
        // when no client was made.
        assertEquals("stun:stun.lanlara.example:3478",
                screen.activity.mWebRTC_Client == null ? null : stun(screen));
    }

    static String stun(CallScreen screen) throws Exception {
        // Takes the private mPublisher PeerConnection and returns the uri of the first ICE server
        // in its configuration; an empty server list would throw IndexOutOfBoundsException.
        Field field = WebRTC_Client.class.getDeclaredField("mPublisher");
        field.setAccessible(true);
        return ((org.webrtc.PeerConnection) field.get(screen.activity.mWebRTC_Client)).getConfiguration().iceServers.get(0).uri;
    }

    @Test
    public void agentVideoFillsTheScreenWithTheLocalOneInACorner() throws Exception {
        CallScreen screen = startCall();
        agentJoins(screen);
        ViewGroup video = screen.activity.findViewById(R.id.videoLayout);
        // Child 0 must be a SurfaceViewRenderer and child 1 the activity's localSFR, so the local
        // renderer comes later in the layout and is drawn over the remote one.
        assertTrue(video.getChildAt(0) instanceof SurfaceViewRenderer);
        assertEquals(screen.activity.localSFR, video.getChildAt(1));
        assertEquals(Color.RED, ((TextView) screen.activity.findViewById(R.id.status_text)).getCurrentTextColor());
        // Keeps the chronometer text from this moment and waits until it differs, which shows that
        // the call timer is running.
        String start = text(screen, R.id.time_chronometer);
        LoginScreen.waitUntil(() -> !start.equals(text(screen, R.id.time_chronometer)));
    }

    @Test
    public void agentLeavingOrADropRejoinsTheSameRoom() throws Exception {
        CallScreen screen = startCall();
        // The room id of the first join; every later rejoin must name this same id.
        String room = screen.activity.mRoomID;
        agentJoins(screen);
        // The number of join_room lines for this room so far, so the wait below needs one more
        // after the agent leaves.
        int joins = mServer.count("\"type\":\"join_room\",\"roomId\":\"" + room + "\"");
        mServer.command("agent leave");
        LoginScreen.waitUntil(() -> "Reconnecting...".equals(text(screen, R.id.status_text)));
        // The main looper keeps turning while the reconnect runs.
        long[] lastAndLongest = {System.nanoTime(), 0};
        // Each poll keeps the time of the last poll in slot 0 and the longest gap between two
        // polls in slot 1. Polls at 0, 0.1 and 2.7 s give a gap of 2.6 s, which fails the assert
        // below.
        LoginScreen.waitUntil(() -> {
            long now = System.nanoTime();
            lastAndLongest[1] = Math.max(lastAndLongest[1], now - lastAndLongest[0]);
            lastAndLongest[0] = now;
            return !screen.activity.mIsReconnecting;
        });
        // 2500000000 ns is 2.5 s; the message divides by 1000000 to show milliseconds.
        assertTrue("UI thread held for " + lastAndLongest[1] / 1000000 + " ms", lastAndLongest[1] < 2500000000L);
        mServer.waitFor("\"type\":\"join_room\",\"roomId\":\"" + room + "\"", joins);
        // Counted again after the first rejoin, so the drop must bring yet another join_room for
        // the same room.
        joins = mServer.count("\"type\":\"join_room\",\"roomId\":\"" + room + "\"");
        mServer.command("drop");
        LoginScreen.waitForToast("Lost connection. Reconnecting...");
        mServer.waitFor("\"type\":\"join_room\",\"roomId\":\"" + room + "\"", joins);
    }

    @Test
    public void stopOrBackEndsTheCall() throws Exception {
        // Covers three ways to stop: Live pressed a second time, Back during a call, and Live
        // pressed while a reconnect waits.
        CallScreen screen = startCall();
        int leaves = mServer.count("app> {\"type\":\"leave\"");
        CallScreenTest.holderButton(screen, R.id.startHolder).performClick();
        assertEquals("Start Your Live Call", text(screen, R.id.titleTextView));
        assertTrue(((ViewGroup) screen.activity.findViewById(R.id.videoLayout)).getChildAt(0) instanceof CameraPreview);
        mServer.waitFor("app> {\"type\":\"leave\"", leaves);

        CallScreenTest.holderButton(screen, R.id.startHolder).performClick();
        // Waits for a publish line beyond the current count, so Back is pressed on a call that the
        // server has already seen.
        mServer.waitFor(PUBLISH, mServer.count(PUBLISH));
        screen.activity.onBackPressed();
        assertEquals("Start Your Live Call", text(screen, R.id.titleTextView));
        // Back ends the call, as the title shows, but leaves the activity open.
        assertTrue(!screen.activity.isFinishing());

        // Stop while a reconnect waits: it ends with the call, and the preview stays.
        pressLive(mServer, screen);
        agentJoins(screen);
        mServer.command("agent leave");
        LoginScreen.waitUntil(() -> "Reconnecting...".equals(text(screen, R.id.status_text)));
        CallScreenTest.holderButton(screen, R.id.startHolder).performClick();
        // Checked at once after the click with no wait, so the stop must clear the reconnect flag
        // by itself.
        assertFalse(screen.activity.mIsReconnecting);
        assertTrue(((ViewGroup) screen.activity.findViewById(R.id.videoLayout)).getChildAt(0) instanceof CameraPreview);
    }

    @Test
    public void unreachableServerFailsTheCall() throws Exception {
        Intent call = CallScreen.loginAndLaunch().putExtra("yrf_2w_hss", "wss://localhost:10001");
        CallScreen screen = CallScreen.open(call);
        List<View> previews = new ArrayList<>();
        ((ViewGroup) screen.activity.findViewById(R.id.videoLayout)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof CameraPreview) {
                    previews.add(child);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        CallScreenTest.holderButton(screen, R.id.startHolder).performClick();
        LoginScreen.waitForToast("Call Failed\nPlease try again.");
        assertEquals("Start Your Live Call", text(screen, R.id.titleTextView));
        assertEquals(1, previews.size());
    }

    @Test
    public void recorderStatusesKeepOrEndTheCall() throws Exception {
        // Status 30 with a text must show the error toasts and the status label but leave the call
        // waiting for the agent; status 5709 then ends the call and brings back the start title.
        CallScreen screen = startCall();
        mServer.command("status 30 disk full");
        LoginScreen.waitForToast("Recording Error.");
        assertEquals("Recording Error", text(screen, R.id.status_text));
        assertTrue(ShadowToast.showedToast("Recorder status : disk full"));
        assertEquals("Waiting For Agent", text(screen, R.id.titleTextView));

        mServer.command("status 5709");
        LoginScreen.waitForToast("Stopped by desktop");
        assertEquals("Start Your Live Call", text(screen, R.id.titleTextView));
    }

    @Test
    public void agentFlashAndAPinchDriveTheCamera() throws Exception {
        CallScreen screen = startCall();
        mServer.command("flash");
        LoginScreen.waitUntil(() -> screen.activity.mWebRTC_Client.isFlashActive());
        // After the flash command, the client's camera must be in torch mode, read through
        // clientCamera.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, clientCamera(screen).getParameters().getFlashMode());

        // Marks the camera as able to zoom, with a maximum of 10, and starts it at zoom 0, so any
        // change the pinch makes shows as a non-zero zoom.
        Camera.Parameters parameters = clientCamera(screen).getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        parameters.setZoom(0);
        clientCamera(screen).setParameters(parameters);
        // Both events share one time, and the fingers go from 100 to 300 pixels apart, which is a
        // spreading pinch.
        long now = SystemClock.uptimeMillis();
        screen.activity.onTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_DOWN, 100));
        screen.activity.onTouchEvent(pinch(now, MotionEvent.ACTION_MOVE, 300));
        assertNotEquals(0, clientCamera(screen).getParameters().getZoom());
    }

    static MotionEvent pinch(long time, int action, float spread) {
        // Two pointers with ids 0 and 1 on the line y 400, centred on x 300; a spread of 100
        // places them at 250 and 350, and a spread of 300 places them at 150 and 450.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 300 - spread / 2;
        coords[1].x = 300 + spread / 2;
        coords[0].y = coords[1].y = 400;
        // Same down and event time and two pointers, then meta state 0, button state 0, x and y
        // precision 1, device 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void lossesShowTheBadConnectionLabelAndLosingTheNetworkEndsTheCall() throws Exception {
        CallScreen screen = startCall();
        // A receiver report with 3 lost packets must show the bad connection label;
        // CallScreenTest.network(false) must then end the call with a toast.
        mServer.command("loss 3");
        LoginScreen.waitUntil(() -> screen.activity.findViewById(R.id.badConnectionLabel).getVisibility() == View.VISIBLE);

        CallScreenTest.network(false);
        LoginScreen.waitForToast("Internet Connection Lost");
        assertEquals("Start Your Live Call", text(screen, R.id.titleTextView));
    }
}
