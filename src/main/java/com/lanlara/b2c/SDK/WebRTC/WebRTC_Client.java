/*
 * Runs one call session from sign-in to teardown. The websocket's callbacks post every message and
 * the close onto the main thread, where handle drives the session. It logs in, then creates or
 * joins a room, then publishes the local camera and microphone while recording the video to a
 * cache file, and it subscribes to each agent that joins. mClosing is the shared stop flag: fail,
 * cleanUp and closed set it, after which messages are ignored and only the first teardown reports
 * a state. A client serves one session; connect builds a new one for each call.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.lanlara.b2c.SDK.CameraPreview;
import com.lanlara.b2c.SDK.Util.GetVersionInfo;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The call client: signs in to the call server with the call service details, creates or rejoins
 * the screen's room, publishes the camera and microphone for the server to record, subscribes to
 * the agent, and reports what happens to the screen on the main thread. Messages are JSON objects
 * whose "type" says what they are.
 */
@SuppressWarnings("deprecation")
public class WebRTC_Client {

    /**
     * If server status 20 has not arrived 30 s after publish, the screen gets the
     * forced-disconnect state; the client itself closes nothing.
     */
    private static final long RECORDING_TIMEOUT_MS = 30000;
    private static final long STATS_INTERVAL_MS = 1000;

    private final Activity_WebRTCBase mScreen;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final PeerConnectionFactory mFactory = new PeerConnectionFactory();
    /**
     * Subscribed agents, keyed by the peerId the server sent, so that peer_left and release can
     * close them.
     */
    private final Map<String, PeerConnection> mAgents = new HashMap<>();
    private final int mMaxPeers;
    private boolean mCamForwards;
    private boolean mFlashActive;
    private Camera mCamera;
    private byte[] mLastFrame;
    private VideoTrack mLocalVideo;
    private VideoFileRenderer mRecorder;
    private File mRecording;
    private PeerConnection mPublisher;
    private WebSocketClient mSocket;
    /**
     * True once a room is assigned. After that, server errors are no longer fatal, and a close
     * reports SOCKET_CLOSED rather than SOCKET_FAILED.
     */
    private boolean mEstablished;
    private boolean mClosing;
    private boolean mRecordingStarted;
    /**
     * Highest summed packetsLost seen so far; losses are reported only when the total passes it.
     */
    private long mLossesSeen;
    /**
     * Finger distance at the last zoom step or at the start of the gesture; 0 means there is no
     * baseline yet.
     */
    private float mPinchDistance;

    private final Runnable mRecordingTimeout = new Runnable() {
        @Override
        public void run() {
            if (!mRecordingStarted) {
                mScreen.processNewState(Activity_WebRTCBase.WEBRTC_STATE.STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT);
            }
        }
    };

    private final Runnable mStatsPoll = new Runnable() {
        @Override
        public void run() {
            if (mPublisher == null || mClosing) {
                return;
            }
            mPublisher.getStats(report -> {
                long lost = 0;
                // Sums packetsLost over every stats entry that has a numeric value for it.
                // Example: totals of 0, 3, 3, 5 on successive polls report losses twice, at 3 and
                // at 5.
                for (RTCStats stats : report.getStatsMap().values()) {
                    Object value = stats.getMembers().get("packetsLost");
                    lost += value instanceof Number ? ((Number) value).longValue() : 0;
                }
                if (lost > mLossesSeen) {
                    mLossesSeen = lost;
                    mScreen.lossesDetectedCallBack();
                }
            });
            // Rescheduled as soon as the stats are requested, not when they arrive; the null and
            // mClosing check above and release's removeCallbacks end the loop.
            mMain.postDelayed(this, STATS_INTERVAL_MS);
        }
    };

    WebRTC_Client(Activity_WebRTCBase screen, int maxPeers, boolean camForwards, boolean flash, boolean echoCancel) {
        mScreen = screen;
        mMaxPeers = maxPeers;
        mCamForwards = camForwards;
        mFlashActive = flash;
    }

    /** Connects to the call server at the screen's socket address. */
    void start() {
        // The library calls these on its own thread; onMessage and onClose hand off to mMain, so
        // session state is touched only on the main thread.
        mSocket = new WebSocketClient(URI.create(mScreen.mSocketServer)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send(message("login", "user", mScreen.mUserName, "password", mScreen.mPassword,
                        "claim", mScreen.mClaimRef, "version", GetVersionInfo.getVersionName()));
            }

            @Override
            public void onMessage(String text) {
                mMain.post(() -> handle(text));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mMain.post(() -> closed());
            }

            @Override
            public void onError(Exception e) {
                // onClose follows.
            }
        };
        mSocket.connect();
    }

    private void closed() {
        // Only the first teardown reports: after fail or cleanUp, which set mClosing themselves,
        // the socket's close is silent.
        if (mClosing) {
            return;
        }
        mClosing = true;
        release();
        mScreen.processNewState(mEstablished ? Activity_WebRTCBase.WEBRTC_STATE.STATE_SOCKET_CLOSED
                : Activity_WebRTCBase.WEBRTC_STATE.STATE_SOCKET_FAILED);
    }

    private void handle(String text) {
        if (mClosing) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        switch (json.optString("type")) {
            case "login":
                if (!json.optBoolean("ok")) {
                    fail();
                } else if (mScreen.mRoomID != null) {
                    send(message("join_room", "roomId", mScreen.mRoomID));
                } else {
                    send(message("create_room", "maxPeers", mMaxPeers));
                }
                break;
            case "room":
                // The ids are stored before publish, which names the local stream and tracks after
                // the stream id.
                mScreen.mRoomID = json.optString("roomId");
                mScreen.mStreamID = json.optString("streamId");
                mEstablished = true;
                publish();
                mScreen.processNewState(Activity_WebRTCBase.WEBRTC_STATE.STATE_SOCKET_OPENED);
                break;
            case "error":
                // Errors end the session only before a room exists; later ones are ignored.
                if (!mEstablished) {
                    fail();
                }
                break;
            case "publish_answer":
                mPublisher.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER, json.optString("sdp")));
                break;
            case "status":
                int code = json.optInt("code");
                // Code 20 is what marks the recording as started. This stops the timeout from
                // raising its state and lets hangUp keep the video.
                if (code == 20) {
                    mRecordingStarted = true;
                }
                mScreen.processNewServerStatus(code, json.optString("text"));
                break;
            case "peer_joined":
                subscribe(json.optString("peerId"), json.optString("sdp"));
                break;
            case "peer_left":
                PeerConnection agent = mAgents.remove(json.optString("peerId"));
                if (agent != null) {
                    agent.close();
                }
                break;
            case "tap":
                // Tap and flash requests only go to the screen; the client changes nothing itself.
                mScreen.changeTap(json.optDouble("x"), json.optDouble("y"));
                break;
            case "flash":
                mScreen.changeFlash(json.optBoolean("on"));
                break;
            case "receiver_report":
                if (mPublisher != null) {
                    mPublisher.onReceiverReport(json.optLong("packetsLost"));
                }
                break;
            default:
                break;
        }
    }

    private void fail() {
        // mClosing is set before the socket closes, so the close that follows does not report
        // again and START_FAIL is the only state the screen gets.
        mClosing = true;
        release();
        mSocket.close();
        mScreen.processNewState(Activity_WebRTCBase.WEBRTC_STATE.STATE_START_FAIL);
    }

    /** Captures the camera and microphone and offers them to the server, which records them. */
    private void publish() {
        MediaStream local = mFactory.createLocalMediaStream(mScreen.mStreamID);
        // Track ids follow the stream id: stream "abc" gives "abc-v0" and "abc-a0".
        mLocalVideo = mFactory.createVideoTrack(mScreen.mStreamID + "-v0");
        local.addTrack(mLocalVideo);
        local.addTrack(mFactory.createAudioTrack(mScreen.mStreamID + "-a0"));
        if (mScreen.localSFR != null) {
            mLocalVideo.addSink(mScreen.localSFR);
        }
        try {
            // The video sink writes a 1280x720 .y4m file in the cache; when the file cannot be
            // made, the call goes on without a local recording.
            mRecording = File.createTempFile("live-", ".y4m", mScreen.getCacheDir());
            mRecorder = new VideoFileRenderer(mRecording.getPath(), 1280, 720, mScreen.getRootEglBase().getEglBaseContext());
            mLocalVideo.addSink(mRecorder);
        } catch (IOException e) {
            mRecorder = null;
        }
        // The camera opens after the video track exists, because its preview callback feeds every
        // frame into that track.
        openCamera();
        mPublisher = mFactory.createPeerConnection(configuration(), new Agent(null));
        mPublisher.addStream(local);
        // The offer goes to the server as a publish message only after it is set as the local
        // description; the server's publish_answer completes it.
        mPublisher.createOffer(new Sdp() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                mPublisher.setLocalDescription(new Sdp(), offer);
                send(message("publish", "sdp", offer.description));
            }
        });
        mMain.postDelayed(mRecordingTimeout, RECORDING_TIMEOUT_MS);
        mMain.postDelayed(mStatsPoll, STATS_INTERVAL_MS);
    }

    /** Takes the agent's offer: its stream reaches the screen, and the answer goes back. */
    private void subscribe(String agentId, String offer) {
        PeerConnection agent = mFactory.createPeerConnection(configuration(), new Agent(agentId));
        // Stored before negotiation, so a peer_left or a teardown during it can still close the
        // connection; a repeated peerId replaces the earlier entry.
        mAgents.put(agentId, agent);
        agent.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.OFFER, offer));
        agent.createAnswer(new Sdp() {
            @Override
            public void onCreateSuccess(SessionDescription answer) {
                agent.setLocalDescription(new Sdp(), answer);
                send(message("answer", "peerId", agentId, "sdp", answer.description));
            }
        });
    }

    private PeerConnection.RTCConfiguration configuration() {
        return new PeerConnection.RTCConfiguration(Collections.singletonList(new PeerConnection.IceServer(mScreen.mStunServer)));
    }

    /** Tells the server and the agent the app is leaving; the video of a call that recorded is then complete. */
    void hangUp() {
        // leave is sent only on an open socket. hangUp releases nothing else, so the camera and
        // connections stay until cleanUp runs or the socket closes.
        if (mSocket != null && mSocket.isOpen()) {
            send(message("leave"));
        }
        // Without status 20 the recorder is left for release, which deletes the file; clearing
        // mRecorder here keeps release from deleting a finished one.
        if (mRecorder != null && mRecordingStarted) {
            mRecorder.release();
            mRecorder = null;
            mScreen.liveRecordingComplete(mRecording.getPath());
        }
    }

    void switchCamera() {
        mCamForwards = !mCamForwards;
        // With the camera closed only the flag changes, and the next openCamera uses it.
        if (mCamera != null) {
            closeCamera();
            openCamera();
        }
    }

    public void toggleFlash() {
        mFlashActive = !mFlashActive;
        applyFlash();
    }

    public boolean isFlashActive() {
        return mFlashActive;
    }

    /** A still of the camera's latest frame, as a JPEG, to the callback. */
    public void takePhoto(Camera.PictureCallback callback) {
        // The still comes from the last preview frame, not a full capture; before the first frame
        // arrives, the callback is never called.
        if (mLastFrame == null || mCamera == null) {
            return;
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        Bitmap still = Bitmap.createBitmap(argbOf(mLastFrame, size.width, size.height), size.width, size.height,
                Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        still.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        callback.onPictureTaken(jpeg.toByteArray(), mCamera);
    }

    /** NV21 (the camera's preview format) to ARGB pixels, with the BT.601 conversion. */
    private static int[] argbOf(byte[] nv21, int width, int height) {
        // NV21 holds width*height luma bytes, then one V,U pair per 2x2 block, in rows of width
        // bytes. For width 4 and height 2, pixel (row 1, col 3) gives uv = 8 + 0*4 + 2 = 10, with
        // V at 10 and U at 11.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = Math.max(0, (nv21[row * width + col] & 0xff) - 16);
                int uv = width * height + (row / 2) * width + (col & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Example: Y 235 with U and V at 128 gives y 219 and r = g = b = (int)(1.164*219)
                // = 254, near white.
                int r = clamp((int) (1.164f * y + 1.596f * v));
                int g = clamp((int) (1.164f * y - 0.813f * v - 0.391f * u));
                int b = clamp((int) (1.164f * y + 2.018f * u));
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    /**
     * Limits a channel to 0..255: 300 gives 255 and -20 gives 0.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public boolean recordingStarted() {
        return mRecordingStarted;
    }

    /** A pinch zooms the camera in or out, a step for each tenth the fingers move apart or together. */
    public void handleTouch(MotionEvent event) {
        if (mCamera == null || event.getPointerCount() < 2) {
            return;
        }
        float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        // Any non-move event with two pointers, such as a second finger going down, only sets a
        // new baseline.
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE || mPinchDistance == 0) {
            mPinchDistance = distance;
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // A change of at least a tenth of the baseline is needed: from 200 px, 215 does nothing,
        // while 225 zooms in one step and makes 225 the new baseline.
        if (!parameters.isZoomSupported() || Math.abs(distance - mPinchDistance) < mPinchDistance / 10) {
            return;
        }
        int zoom = parameters.getZoom() + (distance > mPinchDistance ? 1 : -1);
        parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), zoom)));
        mCamera.setParameters(parameters);
        mPinchDistance = distance;
    }

    /** Drops the session without reporting: the socket, the peer connections and the camera. */
    public void cleanUp() {
        // Set first, so the onClose that follows close() returns in closed() without reporting;
        // connect relies on this when it replaces a client.
        mClosing = true;
        release();
        if (mSocket != null) {
            mSocket.close();
        }
    }

    private void release() {
        // The timers go first so that neither fires during or after teardown.
        mMain.removeCallbacks(mRecordingTimeout);
        mMain.removeCallbacks(mStatsPoll);
        for (PeerConnection agent : mAgents.values()) {
            agent.close();
        }
        mAgents.clear();
        if (mPublisher != null) {
            mPublisher.close();
            mPublisher = null;
        }
        if (mLocalVideo != null && mScreen.localSFR != null) {
            mLocalVideo.removeSink(mScreen.localSFR);
        }
        if (mRecorder != null) {
            // A session that ends without recording keeps no video.
            mRecorder.release();
            mRecorder = null;
            mRecording.delete();
        }
        closeCamera();
    }

    private void openCamera() {
        int facing = mCamForwards ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            mCamera = Camera.open(CameraPreview.findCamera(facing));
            // A texture tied to no view gives the camera a preview target without showing anything
            // on screen.
            mCamera.setPreviewTexture(new SurfaceTexture(0));
        } catch (RuntimeException | IOException e) {
            mCamera = null;
            return;
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mCamera.setPreviewCallback((data, camera) -> {
            mLastFrame = data;
            mLocalVideo.deliverFrame(new VideoFrame(data, size.width, size.height));
        });
        applyFlash();
        mCamera.startPreview();
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared first, so no frame reaches mLocalVideo after the camera is
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void applyFlash() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mFlashActive ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }

    private void send(String message) {
        // Messages sent while the socket is not open are dropped, not queued.
        if (mSocket.isOpen()) {
            mSocket.send(message);
        }
    }

    private static String message(String type, Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            // Arguments alternate key and value, with keys as strings: message("join_room",
            // "roomId", "r1") gives {"type":"join_room","roomId":"r1"}.
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** Reports the agent's stream arriving and leaving (agentId null: the server's end of the publish). */
    private class Agent implements PeerConnection.Observer {
        private final String mAgentId;

        Agent(String agentId) {
            mAgentId = agentId;
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // The publisher's observer has no agent id, so its own streams never reach the screen.
            if (mAgentId != null) {
                mScreen.addRemotePeer(stream, mAgentId);
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            if (mAgentId != null && !mClosing) {
                mScreen.removeRemotePeer(stream, mAgentId);
            }
        }
    }

    /** An SDP observer that does nothing unless told to. */
    private static class Sdp implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }
}
