/*
 * Base activity for the call screen. getIntentInfo fills in the call details, and
 * createRoomAndConnect or connect starts a WebRTC_Client, replacing any earlier one. The client
 * writes mRoomID and mStreamID back here once the server assigns a room, and it calls the abstract
 * methods as the call goes on. Location updates and bookmarks go out separately over Volley,
 * tagged with the claim, the stored auth code and the current stream.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlara.b2c.SDK.LocationTracker;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemePack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

/**
 * The call screen's base: reads the call details the login passed, runs the call client, and
 * sends the claim's locations and bookmarks to the B2C service. The screen gets what happens in
 * the call through the abstract callbacks.
 */
public abstract class Activity_WebRTCBase extends Activity {

    /**
     * WebRTC_Client raises START_FAIL, SOCKET_OPENED, SOCKET_FAILED, SOCKET_CLOSED and
     * RECORDING_TIMEOUT_FORCE_DISCONNECT through processNewState.
     */
    public enum WEBRTC_STATE {
        STATE_START_FAIL, STATE_SOCKET_OPENED, STATE_SOCKET_FAILED, STATE_SOCKET_CLOSED, STATE_RECORDING_STARTED,
        STATE_RECORDING_STOPPED, STATE_RECORDING_FAILED, STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT, STATE_USER_STOPPED,
        STATE_INTERNET_DESKTOP_STOPPED, STATE_INTERNET_CONNECTION_LOST, STATE_INTERNET_CONNECTION_CONNECTED
    }

    private static final String WEBSERVICE_UPDATE_LOCATION = "/B2CService.svc/UpdateLocation";
    private static final String WEBSERVICE_ADD_BOOKMARK = "/B2CService.svc/AddBookmark";

    public static ThemePack mThemePack;

    protected Context mContext;
    protected Activity mActivity;
    protected String mClaimRef;
    protected String mUserName;
    protected String mPassword;
    protected String mHostServer;
    protected String mSocketServer;
    protected String mStunServer;
    protected String mDisplayName;
    /**
     * Set by the client from the server's room message; sent as an empty string in posts until
     * then.
     */
    protected String mStreamID;
    /**
     * Kept between calls so connect can rejoin the same room; createRoomAndConnect clears it.
     */
    protected String mRoomID;
    protected boolean mBusy;
    protected boolean mIsReconnecting;
    protected int mReconnectCount;
    protected LocationTracker mLocationTracker;
    /**
     * post sends nothing while this is null, so it must be set before any location or bookmark is
     * sent.
     */
    protected RequestQueue mVolleyQueue;
    protected Location mInitialLocation;
    protected Point mVideoPointFullScreen;
    protected WebRTC_Client mWebRTC_Client;
    /**
     * The client attaches the local video to this only when it is non-null at publish time.
     */
    protected SurfaceViewRenderer localSFR;
    private EglBase mRootEglBase;
    private SecurePreferences mPrefs;

    /** Reads the seven call details Activity_WebRTC.launch puts; false when any is missing. */
    protected boolean getIntentInfo() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        mClaimRef = intent.getStringExtra("yrf_2w_cr");
        mUserName = intent.getStringExtra("yrf_2w_un");
        mPassword = intent.getStringExtra("yrf_2w_pw");
        mHostServer = intent.getStringExtra("yrf_2w_hs");
        mSocketServer = intent.getStringExtra("yrf_2w_hss");
        mStunServer = intent.getStringExtra("yrf_2w_ts");
        mDisplayName = intent.getStringExtra("yrf_2w_au");
        return mClaimRef != null && mUserName != null && mPassword != null && mHostServer != null
                && mSocketServer != null && mStunServer != null && mDisplayName != null;
    }

    public EglBase getRootEglBase() {
        if (mRootEglBase == null) {
            mRootEglBase = EglBase.create();
        }
        return mRootEglBase;
    }

    /** Starts a call in a new room. */
    protected void createRoomAndConnect(int maxPeers, boolean camForwards, boolean flash, boolean echoCancel) {
        // A null room makes the client send create_room instead of join_room after login.
        mRoomID = null;
        connect(maxPeers, camForwards, flash, echoCancel);
    }

    /** Starts a call, rejoining mRoomID when it is set. */
    protected void connect(int maxPeers, boolean camForwards, boolean flash, boolean echoCancel) {
        // The old client is dropped without reporting a state, so the screen hears only about the
        // new call.
        if (mWebRTC_Client != null) {
            mWebRTC_Client.cleanUp();
        }
        mWebRTC_Client = new WebRTC_Client(this, maxPeers, camForwards, flash, echoCancel);
        mWebRTC_Client.start();
    }

    /** Ends the call: the client tells the server and the agent it is leaving. */
    protected void stop() {
        if (mWebRTC_Client != null) {
            // hangUp sends leave and hands over a finished recording; it leaves the socket and
            // camera open.
            mWebRTC_Client.hangUp();
        }
    }

    protected void switchWebRTCLocalCam() {
        if (mWebRTC_Client != null) {
            mWebRTC_Client.switchCamera();
        }
    }

    /** Sends the fix for the claim to the B2C service. */
    protected void sendLocation(Location location) {
        JSONObject body = claimBody();
        try {
            // A fix that JSONObject rejects, such as one with NaN coordinates, throws here and the
            // update is dropped.
            putLocation(body, location);
        } catch (JSONException e) {
            return;
        }
        post(WEBSERVICE_UPDATE_LOCATION, body);
    }

    /** Sends a bookmark: where, when in the recording, the photo's GUID and the point, if any. */
    protected void sendBookmark(Location location, String time, String guid, String x, String y) {
        JSONObject body = claimBody();
        try {
            putLocation(body, location);
            body.put("Time", time);
            body.put("GUID", guid);
            body.put("X", x);
            // A null x or y leaves that key out, because org.json's put removes a mapping that is
            // set to null.
            body.put("Y", y);
        } catch (JSONException e) {
            return;
        }
        post(WEBSERVICE_ADD_BOOKMARK, body);
    }

    private SecurePreferences prefs() {
        if (mPrefs == null) {
            mPrefs = new SecurePreferences(this);
        }
        return mPrefs;
    }

    private JSONObject claimBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("ClaimRef", mClaimRef);
            // Missing preferences give empty strings rather than nulls, so these keys stay in the
            // body.
            body.put("AuthCode", prefs().getString("authGUID", ""));
            body.put("StreamID", mStreamID == null ? "" : mStreamID);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    private static void putLocation(JSONObject body, Location location) throws JSONException {
        body.put("Latitude", location.getLatitude());
        body.put("Longitude", location.getLongitude());
        body.put("Accuracy", location.getAccuracy());
    }

    private void post(String service, JSONObject body) {
        if (mVolleyQueue == null) {
            return;
        }
        String host = prefs().getString("inet_server_addr", "");
        JsonObjectRequest request = new JsonObjectRequest(host + service, body, response -> { }, error -> { });
        // Responses and errors are ignored. Volley's policy gives a 2500 ms first timeout, up to 2
        // retries, and a multiplier of 1 that doubles the timeout each time, so the attempts wait
        // 2500, 5000 and 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1));
        mVolleyQueue.add(request);
    }

    public abstract void addRemotePeer(MediaStream mediaStream, String userID);

    public abstract void removeRemotePeer(MediaStream mediaStream, String userID);

    public abstract void processNewState(WEBRTC_STATE state);

    /**
     * Gets every status message; code 20 is also what marks the recording as started in the
     * client.
     */
    public abstract void processNewServerStatus(int newStatus, String statusDescription);

    public abstract void changeTap(double x, double y);

    public abstract void changeFlash(boolean flash);

    /**
     * Called each time the publisher's summed packetsLost count rises.
     */
    public abstract void lossesDetectedCallBack();

    /**
     * Called from hangUp with the path of the temporary .y4m file, and only once the server has
     * reported code 20.
     */
    public abstract void liveRecordingComplete(String vidFileName);

    public abstract void sendLogToUI(String message);
}
