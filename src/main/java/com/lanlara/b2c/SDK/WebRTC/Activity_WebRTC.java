/*
 * Runs a live video call screen that starts in a local camera preview, switches to a WebRTC
 * session when the start button is tapped, and switches back when the call ends. changeMode is the
 * single switch between the two CURRENT_MODE values, and several callbacks from
 * Activity_WebRTCBase (processNewState, processNewServerStatus, addRemotePeer, removeRemotePeer)
 * lead into it or into reconnect. During a call, still photos taken through the WebRTC client
 * become bookmark images. Each one is saved as a JPEG with its own MetaData, checksum and database
 * row linked to the call's GUID, and is sent with the chronometer time when a location is
 * available. Ending a call with bookmarks opens the questionnaire uploader; otherwise the preview
 * restarts. Fields such as mCurrentMode, mBusy, mIsReconnecting and mMarginLeft are read and
 * written from UI-thread callbacks, a timer thread and a reconnect thread.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureProfile;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Callback_Interface;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.Activity_Quest_Uploader;
import com.lanlara.b2c.Login.Activity_Avatar_Login;
import com.lanlara.b2c.Login.DataManager.Login_Processor;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.LocationTracker;
import com.lanlara.b2c.SDK.CameraPreview;
import com.lanlara.b2c.SDK.Util.Connection_Watcher;
import com.lanlara.b2c.SDK.Util.EvidentialValidation;
import com.lanlara.b2c.Security.FileToMD5;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.Debug_ViewLogger;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class Activity_WebRTC extends Activity_WebRTCBase {

    /**
     * The camera request size is kept as strings. The same 1280 by 720 figures are the frame size
     * that long-press coordinates are scaled to and that CustomView.drawCircle scales back from.
     */
    private static final String CAMERA_REQUEST_WIDTH = "1280";
    private static final String CAMERA_REQUEST_HEIGHT = "720";
    /**
     * The pattern gives day, month, four-digit year, an underscore, then 24-hour hours, minutes
     * and seconds, so a formatted timestamp is 15 characters long.
     */
    static final String DATEFORMAT = "ddMMyyyy_HHmmss";
    /**
     * Decides which camera the preview and the WebRTC session open with. It is set from the
     * package name in onCreate, updated by the flip button in preview mode, and passed to
     * CameraPreview, connect and createRoomAndConnect.
     */
    private boolean mCamForwards = false;
    /**
     * Holds the last known torch state, so a new preview or WebRTC session starts with the same
     * setting. The flash button redraws its icon from it.
     */
    private boolean mFlashActive = false;
    /**
     * Holds the current camera preview view. It is replaced on every startCameraPreview and set to
     * null when back is pressed in preview mode.
     */
    private CameraPreview mCamPreview;

    /**
     * Counts call time from the first remote peer. Its text also supplies the time stamps sent
     * with bookmarks.
     */
    private Chronometer mChronometer;
    /**
     * The panel shown while a call is being set up; showGeneralPopup fades it in and out.
     */
    private View mBusyLayout;
    private ProgressBar mBusySpinner;
    private TextView mBusySpinnerLabel;

    /**
     * The two screen states. onCreate sets MODE_CAMERA_PREVIEW, and after that changeMode is the
     * only place in this class that flips between them.
     */
    public enum CURRENT_MODE {
        MODE_CAMERA_PREVIEW, MODE_WEBRTC
    }

    private CURRENT_MODE mCurrentMode;
    /**
     * Flashing outer ring on the start button while a session runs. startWebRTC and
     * startCameraPreview both reset it, so it always starts from its first frame.
     */
    private Animation mFlashingAnimation;
    /**
     * Quick flash applied to the red recording dot by showLiveFlashingRedDot.
     */
    private Animation mFlashingLiveCircleAnimation;
    @SuppressWarnings("SpellCheckingInspection")
    private SVGButton mSVGStartWebRTC;
    private SVGButton mSVGFlashButton;
    private SVGButton mSVGFlipCamera;
    private ImageView mRecordingCircle;
    /**
     * Takes a bookmark photo during a call. It is hidden at creation for a fixed set of package
     * names, and STATE_RECORDING_STARTED shows it only for the others.
     */
    private ImageView mBookmarkButton;
    private TextView mStatusTextView;
    private TextView mLocationTextView;
    /**
     * Warning label. lossesDetectedCallBack shows it and hides it 30 seconds after the latest loss
     * report; ending a call also hides it.
     */
    private TextView mBadConnectionTextView;
    private TextView mTopLabelTextView;
    private Debug_ViewLogger mLogger;

    /**
     * Left margin, in pixels, of the small local video view. It is reset to 30 at call start,
     * reconnect, socket reopen, pause, resume and clean-up, and lowered by 330 for each remote
     * peer removed.
     */
    private int mMarginLeft;
    /**
     * Holds either the camera preview or the WebRTC renderers. It is cleared each time the set of
     * views changes, so only one arrangement of videos exists at a time.
     */
    private FrameLayout vVidLayout;
    /**
     * Remote renderers paired with their user IDs. addRemotePeer adds them and removeRemotePeer
     * removes them one at a time; the list is recreated empty at each call start.
     */
    private ArrayList<Pair<String, SurfaceViewRenderer>> mSVRList;
    /**
     * Idle message panel. It is hidden once a remote peer joins and shown again when the uploader
     * reports its final listed state.
     */
    private RelativeLayout mMessageView;


    private static final boolean ENABLE_NOISE_SUPPRESSION = false;
    private static final boolean ENABLE_AUTOMATIC_GAIN = false;
    /**
     * ENABLE_ECHO_CANCELLATION is passed to connect and createRoomAndConnect, together with
     * MAX_PEERS as the peer limit.
     */
    private static final boolean ENABLE_ECHO_CANCELLATION = true;
    private static final int MAX_PEERS = 20;
    /**
     * True between onPause and onResume. A socket close while paused does not start a reconnect,
     * because onResume starts a new session itself.
     */
    private boolean _activityIsPaused;
    /**
     * Transparent overlay used to draw a circle over the video.
     */
    private CustomView mCustomView;
    /**
     * Receives every touch event from onTouchEvent. Its listener turns a single-finger long press
     * into a bookmark.
     */
    GestureDetector gestureDetector;
    /**
     * Database connection used for the questionnaire checks. Each use opens it and closes it
     * again.
     */
    Db_Connector mDBCon;

    /**
     * One-shot timer that hides the bad-connection label. It is replaced on each loss report, so
     * only the latest schedule fires.
     */
    Timer timer;
    AudioManager audioManager;
    /**
     * Headset plug receiver, registered in onResume and unregistered in onPause. Those two calls
     * must stay paired, because Android throws when unregistering a receiver that is not
     * registered.
     */
    private MusicIntentReceiver myReceiver;
    /**
     * Last headset state from the plug broadcast: 0 unplugged, 1 plugged, and -1 when the extra is
     * missing. It starts at 0, so the speakerphone is chosen until a broadcast arrives.
     */
    private int mHeadsetState = 0;

    /**
     * Reports connectivity changes. It is resumed and paused with the activity, and a loss during
     * a call ends the call through changeMode.
     */
    private Connection_Watcher mConnectionWatcher;

    /**
     * Parent ID and type written into every bookmark and recording row; onCreate sets both to 1.
     * Because they are static, every instance of this activity shares them.
     */
    private static int mParentID;
    private static int mParentType;
    /**
     * Set when a bookmark is requested during a call and cleared at call start. It decides whether
     * ending the call opens the uploader or restarts the preview.
     */
    private boolean hasBookmarks;

    /**
     * Metadata for the whole call. It is reloaded from shared preferences in onCreate and gets a
     * new GUID at each call start. Every bookmark row uses that GUID as its bookmark_parent_guid.
     */
    private MetaData mMetaData = new MetaData(this);

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Launches this activity with the given login credentials passed as intent extras.
     * Nothing is launched when fewer than seven credential strings are supplied.
     */

    public static void launch(Activity parent, ThemePack themePack, String[] credentials)
    {
        // The theme is stored before the length check, so it is kept even when the call returns
        // early, and it applies to the next creation of this activity.
        mThemePack = themePack;
        if (credentials.length<7)
            return;

        // Indexes 0 to 6 of the array go into the seven extras in order.
        Intent in = new Intent(parent, Activity_WebRTC.class);
        in.putExtra("yrf_2w_cr",credentials[0]);
        in.putExtra("yrf_2w_un",credentials[1]);
        in.putExtra("yrf_2w_pw",credentials[2]);
        in.putExtra("yrf_2w_hs",credentials[3]);
        in.putExtra("yrf_2w_hss",credentials[4]);
        in.putExtra("yrf_2w_ts",credentials[5]);
        in.putExtra("yrf_2w_au",credentials[6]);
        ActivityCompat.startActivity(parent, in, null);

    }

    /* Activity Overrides */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before setContentView, because Android rejects
        // requestWindowFeature once content has been added. The screen stays on for the whole life
        // of the activity.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDBCon = new Db_Connector(this);

        // mContext and mActivity are base-class fields that the callbacks and popups below rely
        // on, so they are set before anything uses them.
        mContext = this;
        mActivity = this;

        // Load meta data
        mMetaData = new MetaData(this);
        // The field initialiser already built a MetaData. This instance replaces it and is filled
        // from shared preferences before any call starts.
        mMetaData.loadFromSharedPreferences(this);

        // These fixed values fill the parent columns of every media row this activity inserts.
        mParentID = 1;
        mParentType = 1;

        gestureDetector = new GestureDetector(this, new GestureListener());
        // Communication mode is set once here. Later code only switches the speakerphone on or
        // off.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        myReceiver = new MusicIntentReceiver();

        // When the platform reports an acoustic echo canceller as available, the WebRTC audio
        // utilities' echo canceller settings are applied.
        if (AcousticEchoCanceler.isAvailable()) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
            WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler();

        }

        // Without valid intent data the activity finishes before any view or listener is built, so
        // nothing below runs.
        if (!getIntentInfo()) {
            finish();
            return;
        }

        // The watcher's callbacks post their toasts to the UI thread. A lost connection also ends
        // a running call by calling changeMode, which switches back to the preview.
        mConnectionWatcher = new Connection_Watcher(new Connection_Watcher.Connection_Change_Listener() {
            @Override
            public void connectionLost() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StaticPopups.showToastMessage("Internet Connection Lost",
                                mContext, mThemePack, Toast.LENGTH_LONG);
                    }
                });

                if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC) {
                    changeMode();
                }
            }

            @Override
            public void connected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StaticPopups.showToastMessage("Internet Connected", mContext,
                                mThemePack, Toast.LENGTH_LONG);
                    }
                });
            }
        });

        setContentView(R.layout.activity_webrtc);

        // Fallback theme for when the activity starts without launch. The scale is the longer
        // screen side divided by 1280, so a 2340 by 1080 screen gives about 1.83 and a 1280-wide
        // screen gives 1.
        if (mThemePack == null) {
            final DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            int mDisplayMaximum;
            boolean mIsLandscape;
            if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
                mDisplayMaximum = displaymetrics.widthPixels;
                mIsLandscape = true;
            } else {
                mDisplayMaximum = displaymetrics.heightPixels;
                mIsLandscape = false;
            }
            mThemePack = new ThemePack(mIsLandscape,
                    R.drawable.company_logo,
                    (mDisplayMaximum / 1280f),
                    "svg_button_greenball_rb.svg",
                    new int[]{
                            0xBB243C86,
                            0x33243C86,
                            0x21243C86,
                            0xDD243C86
                    }, null, null);
        }

        mBusyLayout = findViewById(R.id.busyLayout);
        mBusyLayout.setMinimumWidth(mThemePack.mMinViewWidth);
        mBusySpinner = findViewById(R.id.busySpinner);
        mBusySpinnerLabel = findViewById(R.id.busySpinnerLabel);

        mStatusTextView = findViewById(R.id.status_text);
        mLocationTextView = findViewById(R.id.locationTextView);
        mBadConnectionTextView =  findViewById(R.id.badConnectionLabel);
        // Stays hidden until lossesDetectedCallBack reports losses.
        mBadConnectionTextView.setVisibility(View.GONE);

        mMessageView = findViewById(R.id.messageTextView);

        // Set theme pack values
        mBusySpinner.setLayoutParams(new LinearLayout.LayoutParams((int) (100 * mThemePack.mScale),
                (int) (100 * mThemePack.mScale)));
        mBusySpinnerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        if (mThemePack.mTypeFace != null) {
            mBusySpinnerLabel.setTypeface(mThemePack.mTypeFace);
        }

        mBusySpinnerLabel.setSingleLine(false);

        mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button);
        mFlashingLiveCircleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.quick_flash);
        vVidLayout = findViewById(R.id.videoLayout);

        final DisplayMetrics displaymetrics = this.getResources().getDisplayMetrics();
        // The full-screen size is measured once, at creation. Its width is passed to every
        // CameraPreview, so a later rotation still uses the width measured here.
        mVideoPointFullScreen = new Point(displaymetrics.widthPixels, displaymetrics.heightPixels);


        mVolleyQueue = Volley.newRequestQueue(mContext);
        // Location updates begin only after the tracker reports that it is connected. Each fix is
        // sent on, kept in mInitialLocation (so that field holds the latest fix), and shown with
        // its accuracy, for example "GPS: ± 12.0 metres".
        mLocationTracker = new LocationTracker(this, new LocationTracker.LocationManagerListener() {
            @Override
            public void onConnected() {
                mLocationTracker.startRecordingLocations(new LocationTracker.LocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        sendLocation(location);
                        mInitialLocation = location;
                        mLocationTextView.setText("GPS: " + "\u00B1 " + location.getAccuracy() + " metres");
                    }
                });
            }

            @Override
            public void onGooglePlayServicesError(final int errorCode) {
            }
        }, 10, 200);

        // Tracking starts at creation and again at each call start. Ending a call or onStop stops
        // it.
        mLocationTracker.start();
        // Initial camera choice: true for a fixed list of twelve package names and false for any
        // other. After this, only the flip button in preview mode changes it.
        mCamForwards = getPackageName().equals("com.lanlara.b2c.examworks") || getPackageName().equals("com.lanlara.b2c.coventbridge")|| getPackageName().equals("com.lanlara.b2c.eviidlive")
                || getPackageName().equals("com.lanlara.b2c.coventbridgeuk") || getPackageName().equals("com.lanlara.b2c.crawfordinterview")
                || getPackageName().equals("com.lanlara.b2c.davieslive")|| getPackageName().equals("com.lanlara.b2c.daviesliveus") || getPackageName().equals("com.lanlara.b2c.abacus") || getPackageName().equals("com.lanlara.b2c.sedgwick") || getPackageName().equals("com.lanlara.b2c.nfumlive")
                || getPackageName().equals("com.lanlara.b2c.brownsword")|| getPackageName().equals("com.lanlara.b2c.qasss");
        mFlashActive = false;
        // Buttons are 160 times the theme scale, for example 240 pixels at scale 1.5.
        mSVGStartWebRTC = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_UNSPECIFIED, (int) (160 * mThemePack.mScale), "svg_inner_liveclipper.svg", 0);
        mSVGStartWebRTC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBusy) {
                    return;
                }
                mThemePack.animateButtonView(view);
                // Toggles between preview and call. The busy check above stops a second tap from
                // starting a second session while one is being set up.
                changeMode();
            }
        });

        mSVGFlipCamera = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_UNSPECIFIED, (int) (160 * mThemePack.mScale), "svg_inner_reversecam.svg", 0);
        mSVGFlipCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In preview mode the CameraPreview switches cameras and reports the new choice.
                // During a call the switch goes through the base class, and the call's start time
                // is reset and saved.
                switch (mCurrentMode) {
                    case MODE_CAMERA_PREVIEW:
                        mThemePack.animateButtonView(view);
                        if (mCamPreview != null) {
                            mCamForwards = mCamPreview.switchCameras();
                        }
                        break;
                    case MODE_WEBRTC:
                        switchWebRTCLocalCam();
                        mMetaData.setStartTime(new Date());
                        mMetaData.save();
                        break;
                    default:
                        break;
                }
            }
        });

        mSVGFlashButton = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_UNSPECIFIED, (int) (160 * mThemePack.mScale), "svg_inner_flash.svg", 0);
        mSVGFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mCurrentMode) {
                    case MODE_CAMERA_PREVIEW:
                        // In preview mode the torch state comes back from the preview; during a
                        // call it comes from the client. With no client, mFlashActive keeps its
                        // old value.
                        mFlashActive = mCamPreview.toggleFlash();
                        break;
                    case MODE_WEBRTC:
                        mThemePack.animateButtonView(view);
                        if (mWebRTC_Client != null) {
                            mWebRTC_Client.toggleFlash();
                            mFlashActive = mWebRTC_Client.isFlashActive();
                        }
                        break;
                    default:
                        break;
                }

                // The icon follows mFlashActive after either path, so it also shows the unchanged
                // state when there is no client.
                if (mFlashActive) {
                    mSVGFlashButton.changeOuterAsset("svg_button_flashon.svg");
                } else {
                    mSVGFlashButton.changeOuterAsset("svg_inner_flash.svg");
                }
            }
        });

        // The three SVG buttons are placed into holder frames from the layout.
        FrameLayout flashH = findViewById(R.id.flashHolder);
        flashH.addView(mSVGFlashButton);
        FrameLayout startH = findViewById(R.id.startHolder);
        startH.addView(mSVGStartWebRTC);
        FrameLayout flipH = findViewById(R.id.flipHolder);
        flipH.addView(mSVGFlipCamera);

        // The recording dot starts invisible; showLiveFlashingRedDot shows it when a remote peer
        // joins.
        FrameLayout rc = findViewById(R.id.recording_circle_frame);
        mRecordingCircle = new ImageView(mContext);
        mRecordingCircle.setVisibility(View.INVISIBLE);
        mRecordingCircle.setImageResource(R.drawable.recording_circle);

        // The status label is looked up again here and styled. It later shows Recording,
        // Reconnecting or Recording Error.
        mStatusTextView = findViewById(R.id.status_text);
        mStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        if (mThemePack.mTypeFace != null) {
            mStatusTextView.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        }
        mStatusTextView.setTextColor(mThemePack.mTextColourLight);
        mStatusTextView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

        // The dot is 24 times the theme scale on each side.
        mRecordingCircle.setLayoutParams(new RelativeLayout.LayoutParams((int) (24 * mThemePack.mScale), (int) (24 * mThemePack.mScale)));
        rc.addView(mRecordingCircle);

        mTopLabelTextView = findViewById(R.id.top_label);
        // The case label stays on one line, at most 500 times the scale wide, and ends in an
        // ellipsis when it is longer.
        mTopLabelTextView.setMaxWidth((int) (500 * mThemePack.mScale));
        mTopLabelTextView.setSingleLine(true);
        mTopLabelTextView.setEllipsize(TextUtils.TruncateAt.END);

        mChronometer = findViewById(R.id.time_chronometer);
        mChronometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        if (mThemePack.mTypeFace != null) {
            mChronometer.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        }
        mChronometer.setTextColor(mThemePack.mTextColourLight);
        mChronometer.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

        mTopLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        if (mThemePack.mTypeFace != null) {
            mTopLabelTextView.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
        }
        mTopLabelTextView.setTextColor(mThemePack.mTextColourLight);
        mTopLabelTextView.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

        // Shows the case prefix string followed by the claim reference.
        mTopLabelTextView.setText(String.format(Locale.getDefault(), "%s%s", getString(R.string.case_colon), mClaimRef));

        mBookmarkButton = findViewById(R.id.bookmarkButton);

        // The bookmark button is a square 100 times the scale on each side, placed in the
        // bottom-left corner.
        RelativeLayout.LayoutParams bookmarkParams = new RelativeLayout.LayoutParams((int) (100 * mThemePack.mScale), (int) (100 * mThemePack.mScale));
        bookmarkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bookmarkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBookmarkButton.setLayoutParams(bookmarkParams);
        mBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // A fresh MetaData is made for each tap, so each bookmark gets its own GUID, file
                // and checksum.
                final MetaData newMeta = new MetaData(mContext);
                Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data, Camera camera) {
                        // Marks the call as having bookmarks, so changeMode opens the uploader
                        // when the call ends.
                        hasBookmarks = true;


                        // The JPEG bytes are decoded to an ARGB_8888 bitmap, which is re-encoded
                        // below at quality 90 to the bookmark's own path.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                        // Medium Quality image
                        final CaptureProfile mImageCaptureProfile = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM, Capture.CaptureMode.MOVIE_FILE);

                        // The bookmark metadata gets a new GUID, the case, the current location,
                        // the medium profile and a UTC start time. It is flagged as a non-exported
                        // bookmark with mStreamID as parent, saved now, and saved again once the
                        // checksum exists.
                        newMeta.generateNewGUID();
                        newMeta.setCaseNumber(mClaimRef);
                        newMeta.setLocationItem(new LocationItem(mLocationTracker.getLocation()));
                        newMeta.setCaptureProfile(mContext, mImageCaptureProfile);
                        newMeta.setStartTime(MetaData.GetUTCdatetimeAsDate());
                        newMeta.setExportMedia("false");
                        newMeta.setIsBookmarkImage(true);
                        newMeta.setParentGUID(mStreamID);
                        newMeta.save();


                        String photoPath = newMeta.getPhotoFilename();

                        //Add image to local DB
                        if (mParentID >= 0) {
                            // The database row is written before the JPEG exists and names the
                            // path that the next step writes. It links to the call through
                            // bookmark_parent_guid, the GUID of mMetaData.
                            Db_Connector db = new Db_Connector(mContext);
                            ContentValues thisItem = new ContentValues();
                            thisItem.put("quest_id", -1);
                            thisItem.put("media_description", newMeta.getStartTimeDisplayAsString());
                            thisItem.put("media_title", "Photo");
                            thisItem.put("claim_ref", mClaimRef);
                            thisItem.put("media_type", 0);
                            thisItem.put("media_upload_id", newMeta.getGUID());
                            thisItem.put("media_parent_id", mParentID);
                            thisItem.put("media_filename", newMeta.getPhotoFilename());
                            thisItem.put("upload_selected", 1);
                            thisItem.put("media_parent_type", mParentType);
                            thisItem.put("is_media_bookmark", 1);
                            thisItem.put("bookmark_parent_guid", mMetaData.getGUID());
                            db.open();
                            db.insertNewMedia(thisItem);
                            db.close();

                        }

                        // Writing, hashing, key creation and sending share one try block. A
                        // failure at any step skips the steps after it, while the database row and
                        // the first metadata save stay in place.
                        try {

                            try (FileOutputStream fos = new FileOutputStream(photoPath)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            }
                            // The checksum is the SHA-1 of the file's lowercase MD5 hex with a
                            // fixed suffix appended. It is taken once the stream is closed, so the
                            // whole JPEG is hashed.
                            String checkSum = Sha1Hash.sha1Hash(FileToMD5.fileToMD5(photoPath).toLowerCase() + "CHECKSUM_SALT");

                            newMeta.setCheckSum(checkSum);
                            newMeta.save();

                            // Validation keys are created only after the checksum has been stored
                            // in the metadata.
                            EvidentialValidation val = new EvidentialValidation(mContext);
                            val.createValidationKeysAndStoreInKeychainForMetaDetails(newMeta);

                            mThemePack.animateButtonView(view);

                            String timeText = "";



                            // The time stamp is built from the chronometer text. Five characters
                            // such as 03:27 become 00:03:27.000, seven such as 1:03:27 become
                            // 01:03:27.000, and any other length sends an empty string.
                            if (mLocationTracker != null && mLocationTracker.locationAvailable()) {
                                int maxchar=mChronometer.getText().length();
                                if(maxchar==5)
                                {
                                    timeText = "00:"+mChronometer.getText().toString()+".000";
                                }
                                else if(maxchar==7)
                                {
                                    timeText = "0"+mChronometer.getText().toString()+".000";
                                }

                                 // A button bookmark sends empty coordinate strings, unlike a long
                                 // press or changeTap.
                                 sendBookmark(mLocationTracker.getLocation(),timeText,newMeta.getGUID(),"","");
                            } else {
                                // Without a location the bookmark is still saved locally but not
                                // sent, and a toast is posted instead.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        StaticPopups.showToastMessage("Location disabled. Please check device settings..",
                                                mContext, mThemePack, Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                };
                // The picture arrives later in the callback above, where all saving and sending
                // happens. A reconnect leaves no client for its first three seconds.
                if (mWebRTC_Client != null) {
                    mWebRTC_Client.takePhoto(pictureCallback);
                }
            }

        });

        // The bookmark button starts hidden for a fixed list of eleven package names.
        // STATE_RECORDING_STARTED keeps it invisible for the same eleven.
        if (getPackageName().equals("com.lanlara.b2c.examworks") || getPackageName().equals("com.lanlara.b2c.coventbridge") || getPackageName().equals("com.lanlara.b2c.crawfordinterview")
                || getPackageName().equals("com.lanlara.b2c.eviidlive") || getPackageName().equals("com.lanlara.b2c.davieslive") || getPackageName().equals("com.lanlara.b2c.daviesliveus")
                || getPackageName().equals("com.lanlara.b2c.coventbridgeuk")|| getPackageName().equals("com.lanlara.b2c.abacus")|| getPackageName().equals("com.lanlara.b2c.sedgwick") || getPackageName().equals("com.lanlara.b2c.nfumlive")|| getPackageName().equals("com.lanlara.b2c.qasss"))
        {
            mBookmarkButton.setVisibility(View.GONE);
        }

        // As an ARGB int, 0xFF0000 has zero alpha, so the overlay's background is fully
        // transparent. The view fills the customView frame.
        mCustomView = new CustomView(this);
        mCustomView.setBackgroundColor(0xFF0000);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mCustomView.setLayoutParams(lp);
        FrameLayout flsurface = findViewById(R.id.customView);
        flsurface.addView(mCustomView);

        // The questionnaire check runs before the preview starts and may show a busy spinner while
        // it downloads.
        checkQuestionnaire();

        // Every launch begins in preview mode.
        mCurrentMode = CURRENT_MODE.MODE_CAMERA_PREVIEW;
        startCameraPreview();

    }


    /**
     * Returns true when the local database already holds at least one questionnaire row for the
     * claim reference. The cursor and the connection are closed on both paths.
     */
    private boolean checkQuestDownloaded(){
        mDBCon.open();
        Cursor c2 = mDBCon.getQuest(mClaimRef);
        if(c2.moveToFirst()) {
            c2.close();
            mDBCon.close();
            return true;
        } else {
            c2.close();
            mDBCon.close();
            return false;
        }
    }

    /**
     * Downloads the initial questionnaire only when none is stored for this claim, and only if an
     * auth code is stored for the claim; with no code it cancels the spinner and does nothing. A
     * server error logs the user out to the login screen and finishes this activity. A success
     * copies the stored personal details into a customer record.
     */
    private void checkQuestionnaire(){

        if(!checkQuestDownloaded()) {
            // GET THE INITIAL QUESTIONNAIRE
            StaticPopups.showBusySpinner("Syncing Questionnaire..",false,mActivity,mThemePack);
            mDBCon.open();
            String _auth="";
            // The auth code comes from the first row that matches the claim reference.
            Cursor c = mDBCon.getAuth(mClaimRef);
            if (c.moveToFirst()) {
                _auth = c.getString(c.getColumnIndex("auth_code"));
                c.close();
                mDBCon.close();
            } else {
                c.close();
                mDBCon.close();
                StaticPopups.cancelBusySpinner();
                return;
            }

            Quest_Connector questConnector = new Quest_Connector(mContext);

            // The request carries the claim reference and the auth code, in that order.
            questConnector.getInitialQuestionnaire(new Quest_Callback_Interface(){
                @Override
                public void error(String errorString){
                    // Error path: the login screen is launched before the toast appears, and this
                    // activity finishes.
                    StaticPopups.cancelBusySpinner();
                    launchLogin();
                    StaticPopups.showToastMessage("(Auto Logout) " + errorString,
                            mContext,
                            mThemePack,
                            Toast.LENGTH_LONG);
                    finish();
                }

                @Override
                public void questionAvailable(String questString) throws JSONException {
                    //We need to get all the personal details from the main login screen and put them in the customerDetails JSONObject


                    mDBCon.open();
                    Cursor c;

                    // Reads the PersonalDetails elements stored for this claim under parent ID 3.
                    c = mDBCon.getQuest_ElementsForSectionWithParentId("PersonalDetails", mClaimRef , 3);
                    if (c.moveToFirst()) {

                        // Builds {"Elements": [...]} with one entry per matching row. Title
                        // becomes Key Handle with Label Title; Firstname and Surname keep their
                        // names; rows with any other element name are skipped. For example, a
                        // Title row holding Ms gives {Key: Handle, Label: Title, Value: Ms}.
                        JSONObject customerDetails = new JSONObject();
                        JSONArray elementsArray = new JSONArray();


                        do {
                            if (c.getString(c.getColumnIndex("element")).equals("Title")) {
                                JSONObject title = new JSONObject();
                                String titleString = c.getString(c.getColumnIndex("element_values"));
                                title.put("Key", "Handle");
                                title.put("Label", "Title");
                                title.put("Value", titleString);
                                elementsArray.put(title);
                            }
                            if (c.getString(c.getColumnIndex("element")).equals("Firstname")) {
                                JSONObject firstname = new JSONObject();
                                String firstnameString = c.getString(c.getColumnIndex("element_values"));
                                firstname.put("Key", "Firstname");
                                firstname.put("Label", "Firstname");
                                firstname.put("Value", firstnameString);
                                elementsArray.put(firstname);
                            }
                            if (c.getString(c.getColumnIndex("element")).equals("Surname")) {
                                JSONObject surname = new JSONObject();
                                String surnameString = c.getString(c.getColumnIndex("element_values"));
                                surname.put("Key", "Surname");
                                surname.put("Label", "Surname");
                                surname.put("Value", surnameString);
                                elementsArray.put(surname);
                            }

                        } while (c.moveToNext());

                        customerDetails.put("Elements", elementsArray);
                        c.close();
                        mDBCon.close();


                        // The assembled record goes to the login processor with a null second
                        // argument and the claim reference.
                        Login_Processor.parseCustomer(customerDetails, null, mContext ,mClaimRef);

                    } else {
                        c.close();
                        mDBCon.close();
                    }
                    // The spinner is cancelled whether or not any personal details were found.
                    StaticPopups.cancelBusySpinner();
                }}, new String[]{mClaimRef, _auth});

        } else {
            Log.i("LANLARA B2C", "ALREADY GOT QA");
        }
    }

    /**
     * Returns to the login screen, flagged as returning from the app, and closes this activity.
     */
    private void launchLogin()
    {
        Intent intent = new Intent(this,
                Activity_Avatar_Login.class);
        intent.putExtra(Activity_Avatar_Login.EXTRA_RETURNING_FROM_APP, true);
        startActivity(intent);
        finish();
    }

     /**
      * Switches between preview and call. Both branches change views, so it must run on the UI
      * thread; the button handlers and processNewState call it there.
      */
     private void changeMode() {
            TextView liveTV = findViewById(R.id.liveTextView);
            audioManager =(AudioManager) getSystemService(Context.AUDIO_SERVICE);
            TextView titleTextView = findViewById(R.id.titleTextView);
            TextView contentTextView = findViewById(R.id.contentTextView);

            switch (mCurrentMode) {
                // Starting a call: the speakerphone is turned on unless a wired headset is plugged
                // in, mBusy locks the start button, the preview camera is paused, location
                // tracking restarts and the waiting popup fades in.
                case MODE_CAMERA_PREVIEW:
                    mCurrentMode = CURRENT_MODE.MODE_WEBRTC;
                    if(!audioManager.isWiredHeadsetOn()) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                    mBusy = true;
                    mBusySpinnerLabel.setTextColor(mThemePack.mTextColourLight);
                    mBusySpinnerLabel.setText(R.string.please_wait_securing_call);
                    mBusySpinner.setVisibility(View.VISIBLE);
                    if (mCamPreview != null) {
                        mCamPreview.pause();
                    }
                    if (mLocationTracker != null) {
                        mLocationTracker.start();
                    }
                    showGeneralPopup(true);

                    // The call's metadata gets a start time and a new GUID before the session
                    // starts, so bookmarks taken during this call link to this GUID.
                    mMetaData.setStartTime(new Date());
                    mMetaData.generateNewGUID();
                    mMetaData.save();

                    // The margin, the renderer list and the bookmark flag are reset, so nothing
                    // from a previous call carries over.
                    mMarginLeft = 30;
                    mSVRList = new ArrayList<>();
                    titleTextView.setText("Waiting For Agent");
                    contentTextView.setText("Your agent will join you shortly and the live call will begin. Tap stop at any time to end the call");
                    liveTV.setText(R.string.stop);
                    hasBookmarks = false;
                    startWebRTC();
                    break;

                // Ending a call stops the clock, the indicators and location tracking, and
                // releases mBusy. cleanUpWebRTC tears down the session and clears mRoomID, so the
                // next call creates a new room.
                case MODE_WEBRTC:
                    showLiveFlashingRedDot(false);
                    showGeneralPopup(false);
                    // Resetting the base makes the chronometer read 00:00 for the next call.
                    mChronometer.setBase(SystemClock.elapsedRealtime());
                    mChronometer.stop();
                    isChronometerRunning=false;
                    mStatusTextView.setVisibility(View.INVISIBLE);
                    mBusySpinner.setVisibility(View.GONE);
                    showLiveFlashingRedDot(false);
                    mSVGStartWebRTC.clearAnimation();
                    if (mLocationTracker != null) {
                        mLocationTracker.stop();
                    }
                    mCurrentMode = CURRENT_MODE.MODE_CAMERA_PREVIEW;
                    mBusy = false;
                    // Ends a pending reconnect, so its loop stops posting startWebRTC.
                    mIsReconnecting = false;
                    audioManager.setSpeakerphoneOn(false);
                    cleanUpWebRTC();
                    // With bookmarks the uploader is launched and the preview is not restarted
                    // here. onResume restarts it whenever the activity resumes in preview mode.
                    if (hasBookmarks) {
                        uploadBookmarks();
                    } else {
                        startCameraPreview();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBadConnectionTextView.setVisibility(View.GONE);
                        }
                    });
                    titleTextView.setText("Start Your Live Call");
                    contentTextView.setText("Tap Live to contact your agent and start the call");
                    liveTV.setText(R.string.live);
                    break;
                default:
                    break;
            }
        }

        /**
         * Launches Activity_Quest_Uploader for the claim reference and turns its state changes
         * into toasts. States not listed in the switch are ignored.
         */
        private void uploadBookmarks() {
            Activity_Quest_Uploader.launch(mContext, mClaimRef, mThemePack, new Activity_Quest_Uploader.Uploader_CallBack() {
                @Override
                public void uploadStateChanged(Activity_Quest_Uploader.UPLOADER_STATES newState) {
                    // Cases are ordinals of UPLOADER_STATES
                    switch (newState.ordinal()) {
                        case 1:
                            StaticPopups.showToastMessage("Network Error. Please check connection.", mContext, mThemePack, Toast.LENGTH_LONG);
                            break;
                        case 2:
                            StaticPopups.showToastMessage("Submission Failed.", mContext, mThemePack, Toast.LENGTH_LONG);
                            break;
                        case 5:
                            StaticPopups.showToastMessage("Failed to upload media. Please check connection.", mContext, mThemePack, Toast.LENGTH_LONG);
                            break;
                        case 6:
                            StaticPopups.showToastMessage("Upload cancelled.", mContext, mThemePack, Toast.LENGTH_LONG);
                            break;
                        case 7:
                            // The completion text depends on whether the package name matches one
                            // fixed value.
                            if (getPackageName().equals("com.lanlara.b2c.examworks")) {
                                StaticPopups.showToastMessage("Video has been processed", mContext, mThemePack, Toast.LENGTH_LONG);
                            }
                            else
                            {
                                StaticPopups.showToastMessage("Questionnaire Submission Complete.", mContext, mThemePack, Toast.LENGTH_LONG);

                            }
                            break;
                        case 8:
                            // For this state the idle texts are restored, and the message panel
                            // that addRemotePeer hid is shown again.
                            TextView titleTextView = findViewById(R.id.titleTextView);
                            TextView contentTextView = findViewById(R.id.contentTextView);
                            titleTextView.setText("Start Your Live Call");
                            contentTextView.setText("Tap Live to contact your agent and start the call");
                            mMessageView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        /**
         * Shows or hides the busy panel. Both paths are posted to the UI thread, so any thread can
         * call it.
         */
        private void showGeneralPopup(final boolean show) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        // Fades the busy panel in after a 500 ms delay, dropping the listener a
                        // hide left on the animator. Hiding fades it over 750 ms and sets it GONE
                        // only when that animation ends.
                        mBusyLayout.setAlpha(0f);
                        mBusyLayout.setVisibility(View.VISIBLE);
                        mBusyLayout.animate().setStartDelay(500).setDuration(500)
                                .setListener(null)
                                .alpha(1f)
                                .alphaBy(1f)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                    } else {
                        // The hide starts from full opacity, so hiding during an unfinished
                        // fade-in first jumps to fully visible and then fades out.
                        mBusyLayout.setAlpha(1f);
                        mBusyLayout.animate().setDuration(750).alpha(0f)
                                .alphaBy(-1f)
                                .setInterpolator(new DecelerateInterpolator())
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        mBusyLayout.setVisibility(View.GONE);
                                        mBusyLayout.clearAnimation();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                }).start();
                    }
                }
            });
        }


        /**
         * Called with a remote stream and its user ID. On the UI thread it builds a renderer,
         * feeds it the stream's first video track if there is one, records the pair in mSVRList,
         * and rebuilds vVidLayout with the remote video at full size behind the local view. The
         * first peer also starts the chronometer.
         */
        @Override
        public void addRemotePeer(final MediaStream mediaStream, final String userID) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SurfaceViewRenderer svr = createSurfaceViewRenderer();
                    if (mediaStream.videoTracks.size() > 0) {
                        mediaStream.videoTracks.get(0).addSink(svr);
                    }

                    FrameLayout.LayoutParams lp;
                    // The local view is a 100 dp square, for example 300 pixels at density 3. It
                    // sits mMarginLeft pixels from the left and 100 pixels from the top.
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                    lp = new FrameLayout.LayoutParams(width, height);
                    lp.setMargins(mMarginLeft, 100, 0, 0);
                    Pair<String, SurfaceViewRenderer> newPair = new Pair<>(userID, svr);
                    mSVRList.add(newPair);

                    // The layout is cleared first, so only the newest remote renderer is attached.
                    // Earlier renderers stay in mSVRList until removeRemotePeer releases them.
                    vVidLayout.removeAllViews();
                    vVidLayout.addView(svr, 0);
                    // localSFR is added after the remote renderer, so it draws on top as the
                    // inset.
                    if (localSFR != null) {
                        vVidLayout.addView(localSFR, lp);
                        localSFR.setVisibility(View.VISIBLE);
                    }

                    mMessageView.setVisibility(View.INVISIBLE);
                    showLiveFlashingRedDot(true);
                    mStatusTextView.setVisibility(View.VISIBLE);
                    mStatusTextView.setTextColor(Color.RED);
                    mStatusTextView.setText("Recording");
                    // isChronometerRunning stops later peers from restarting the clock, so the
                    // time counts from the first peer. It is cleared when the call ends or
                    // recording stops.
                    if (!isChronometerRunning) {
                        mChronometer.setBase(SystemClock.elapsedRealtime());
                        mChronometer.start();
                        isChronometerRunning = true;
                    }
                }
            });
        }
// Long tap bookmarks
    @Override
    public void changeTap(final double x, final double y)
    {
        // Makes a bookmark at a point given by the caller, with the same save-and-send steps as
        // the bookmark button. The x and y values are cast to float and sent as strings, so 640.0
        // and 360.0 go as "640.0" and "360.0". Outside a call it does nothing.
        if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC) {
            Log.i("LONG PRESS","LONG PRESS");
            // The flag is set as soon as the photo is requested, before the picture arrives.
            hasBookmarks = true;

            final MetaData newMeta = new MetaData(mContext);
            Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera camera) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                    // Medium Quality image
                    final CaptureProfile mImageCaptureProfile = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM, Capture.CaptureMode.MOVIE_FILE);

                    newMeta.generateNewGUID();
                    newMeta.setCaseNumber(mClaimRef);
                    newMeta.setLocationItem(new LocationItem(mLocationTracker.getLocation()));
                    newMeta.setCaptureProfile(mContext, mImageCaptureProfile);
                    newMeta.setStartTime(MetaData.GetUTCdatetimeAsDate());
                    newMeta.setExportMedia("false");
                    newMeta.setIsBookmarkImage(true);
                    newMeta.setParentGUID(mStreamID);
                    newMeta.save();


                    String photoPath = newMeta.getPhotoFilename();

                    //Add image to local DB
                    if (mParentID >= 0) {
                        Db_Connector db = new Db_Connector(mContext);
                        ContentValues thisItem = new ContentValues();
                        thisItem.put("quest_id", -1);
                        thisItem.put("media_description", newMeta.getStartTimeDisplayAsString());
                        thisItem.put("media_title", "Photo");
                        thisItem.put("claim_ref", mClaimRef);
                        thisItem.put("media_type", 0);
                        thisItem.put("media_upload_id", newMeta.getGUID());
                        thisItem.put("media_parent_id", mParentID);
                        thisItem.put("media_filename", newMeta.getPhotoFilename());
                        thisItem.put("upload_selected", 1);
                        thisItem.put("media_parent_type", mParentType);
                        thisItem.put("is_media_bookmark", 1);
                        thisItem.put("bookmark_parent_guid", mMetaData.getGUID());
                        db.open();
                        db.insertNewMedia(thisItem);
                        db.close();

                    }

                    try {

                        try (FileOutputStream fos = new FileOutputStream(photoPath)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        }
                        String checkSum = Sha1Hash.sha1Hash(FileToMD5.fileToMD5(photoPath).toLowerCase() + "CHECKSUM_SALT");

                        newMeta.setCheckSum(checkSum);
                        newMeta.save();


                        EvidentialValidation val = new EvidentialValidation(mContext);
                        val.createValidationKeysAndStoreInKeychainForMetaDetails(newMeta);

                        // Same chronometer-text conversion as the bookmark button.
                        if (mLocationTracker != null && mLocationTracker.locationAvailable()) {
                            String timeText="";
                            int maxchar=mChronometer.getText().length();
                            if(maxchar==5)
                            {
                                timeText = "00:"+mChronometer.getText().toString()+".000";
                            }
                            else if(maxchar==7)
                            {
                                timeText = "0"+mChronometer.getText().toString()+".000";
                            }

                            sendBookmark(mLocationTracker.getLocation(),timeText,newMeta.getGUID(),(float) x+"",(float) y+"");
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    StaticPopups.showToastMessage("Location disabled. Please check device settings..",
                                            mContext, mThemePack, Toast.LENGTH_LONG);
                                }
                            });
                        }
                    }
                    catch (Exception e)
                    {
                        // Failures are logged with their message under the EVIID tag.
                        Log.d("EVIID",e.getLocalizedMessage());
                    }
                }
            };
            mWebRTC_Client.takePhoto(pictureCallback);
        }
    }

    /**
     * Shows the bad-connection label and restarts a 30-second countdown to hide it. For example, a
     * second loss 20 seconds after the first cancels the first timer, so the label stays until 50
     * seconds after the first loss. The timer task runs on its own thread, so it posts the hide to
     * the UI thread.
     */
    @Override
    public void lossesDetectedCallBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBadConnectionTextView.setVisibility(View.VISIBLE);
            }
        });
        if(timer!=null) {
            timer.cancel();
            timer=null;
        }
        timer = new Timer();
        TimerTask hideLabelTask = new TimerTask () {
            @Override
            public void run () {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBadConnectionTextView.setVisibility(View.GONE);
                    }
                });
            }
        };
        timer.schedule(hideLabelTask, 30000L);
        }

    /**
     * Toggles the client's torch and reads back its state. Nothing happens when there is no
     * client.
     */
    @Override
    public  void changeFlash(boolean flash)
    {
        if (mWebRTC_Client != null) {
            mWebRTC_Client.toggleFlash();
            mFlashActive = mWebRTC_Client.isFlashActive();
        }
    }
    /**
     * Removes the remote views and keeps retrying startWebRTC from a background thread. The loop
     * stops once mIsReconnecting is cleared or STATE_SOCKET_OPENED raises mReconnectCount to 1.
     */
    private void reconnect()
    {
        // Only one reconnect runs at a time. Further socket closes or peer losses are ignored
        // until processNewState, or changeMode ending the call, clears mIsReconnecting.
        if (mIsReconnecting)
            return;
        mStatusTextView.setVisibility(View.VISIBLE);
        mStatusTextView.setTextColor(Color.WHITE);
        mStatusTextView.setText("Reconnecting...");
        mMarginLeft = 30;
        // Children are visited from the last index down, so a removal does not shift the indexes
        // still to be visited. Only the local renderer is kept.
        for (int count = vVidLayout.getChildCount() - 1; count >= 0; count--) {
            View vw = vVidLayout.getChildAt(count);
            if (vw != localSFR) {
                vVidLayout.removeView(vw);
            }
        }
        mIsReconnecting = true;
        mReconnectCount = 0;
        // Timeline: wait 2 s, post startWebRTC, wait 2 s, and repeat. Attempts therefore land at
        // about 2, 4 and 6 s until a socket opens or the call ends. Posting keeps startWebRTC on
        // the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                while (mIsReconnecting && mReconnectCount < 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startWebRTC();
                        }
                    });
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        thread.start();


    }
        /**
         * A peer lost during a call triggers reconnect first. The peer's renderer is then detached
         * and released on the UI thread.
         */
        @Override
        public void removeRemotePeer(final MediaStream mediaStream, final String userID) {
            if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC) {
                Log.d("WEBRTC", "lost remote peer, reconnect...");
                reconnect();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Pair<String, SurfaceViewRenderer> aPair : mSVRList) {
                        // Only the entry whose user ID matches is touched.
                        if (!aPair.first.equals(userID)) {
                            continue;
                        }

                        if (mediaStream.videoTracks.size() > 0) {
                            mediaStream.videoTracks.get(0).removeSink(aPair.second);
                        }

                        aPair.second.release();
                        vVidLayout.removeView(aPair.second);

                        // Returning right after the removal leaves the for-each loop before it can
                        // step past the changed list, which would throw
                        // ConcurrentModificationException.
                        mSVRList.remove(aPair);
                        // Each removed peer lowers the margin by 330, so a margin of 30 becomes
                        // -300.
                        mMarginLeft -= 330;
                        return;
                    }
                }
            });
        }

        /**
         * Handles session states only while a call is running; states that arrive in preview mode
         * are dropped. The switch is posted to the UI thread, so any thread can call this. Most
         * failure states end the call through changeMode and then show a toast.
         */
        @Override
        public void processNewState(final WEBRTC_STATE state) {
            if (mCurrentMode != CURRENT_MODE.MODE_WEBRTC) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case STATE_START_FAIL:
                            // From MODE_WEBRTC, changeMode always ends the call and returns to
                            // MODE_CAMERA_PREVIEW, restarting the preview unless bookmarks upload.
                            changeMode();
                            sendToastToUi("Call Failed\nPlease try again.");
                            break;
                        case STATE_SOCKET_OPENED:
                            // This call posts the recording-started handling as a separate UI
                            // task, which runs after this case has finished.
                            processNewState(WEBRTC_STATE.STATE_RECORDING_STARTED);

                            // Check if reconnecting
                            if (mIsReconnecting) {
                                // Check if less than 1 reconnections have occurred
                                if (mReconnectCount < 1) {
                                    // On the first socket open after a reconnect, the count
                                    // becomes 1, which also ends the reconnect thread's loop, and
                                    // the client is torn down for a fresh session. A later open
                                    // with the count already at 1 clears mIsReconnecting instead.
                                    mReconnectCount++;
                                    // Reset the margin
                                    mMarginLeft = 30;
                                    if (mWebRTC_Client != null) {
                                        mWebRTC_Client.cleanUp();
                                        mWebRTC_Client = null;
                                    }
                                    // The fresh session starts three seconds later, without
                                    // holding up the UI thread, unless the call ended meanwhile.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mIsReconnecting) {
                                                vVidLayout.removeAllViews();
                                                addWebRTCStreamViews();
                                                startWebRTC();
                                            }
                                        }
                                    }, 3000);
                                } else {
                                    mIsReconnecting = false;
                                }
                            }
                            break;
                        case STATE_SOCKET_FAILED:
                            changeMode();
                            sendToastToUi("Call Failed\nPlease try again.");
                            break;
                        case STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT:
                            changeMode();
                            sendToastToUi("Recording Start Failed\nPlease try again");
                            break;
                        case STATE_RECORDING_STARTED:
                            // The bookmark button fades in from zero alpha after 500 ms. For the
                            // same eleven package names as in onCreate it stays invisible.
                            mBookmarkButton.setAlpha(0f);
                            mBookmarkButton.setVisibility(View.VISIBLE);
                            if (getPackageName().equals("com.lanlara.b2c.examworks") || getPackageName().equals("com.lanlara.b2c.coventbridge") || getPackageName().equals("com.lanlara.b2c.eviidlive")
                                    || getPackageName().equals("com.lanlara.b2c.davieslive")|| getPackageName().equals("com.lanlara.b2c.daviesliveus") || getPackageName().equals("com.lanlara.b2c.coventbridgeuk")|| getPackageName().equals("com.lanlara.b2c.abacus") || getPackageName().equals("com.lanlara.b2c.sedgwick") || getPackageName().equals("com.lanlara.b2c.nfumlive")|| getPackageName().equals("com.lanlara.b2c.crawfordinterview")|| getPackageName().equals("com.lanlara.b2c.qasss")) {
                                mBookmarkButton.setVisibility(View.INVISIBLE);
                            }
                            mBookmarkButton.animate().setStartDelay(500).setDuration(500)
                                    .alpha(1f)
                                    .alphaBy(1f)
                                    .setInterpolator(new DecelerateInterpolator())
                                    .start();
                            // Recording has begun, so the start button is unlocked and the waiting
                            // panel fades out.
                            mBusy = false;
                            showGeneralPopup(false);

                            break;
                        case STATE_RECORDING_STOPPED:
                            // Recording stopped during a call: the call stays up but shows a
                            // yellow Recording Error label, stops the clock and hides the bookmark
                            // button.
                            showLiveFlashingRedDot(false);
                            mStatusTextView.setVisibility(View.VISIBLE);
                            mStatusTextView.setTextColor(0xFFFFE100);
                            mStatusTextView.setText("Recording Error");
                            mChronometer.stop();
                            isChronometerRunning=false;
                            mBookmarkButton.setVisibility(View.INVISIBLE);
                            mBusy = false;
                            sendToastToUi("Recording Error.");
                            break;
                        case STATE_RECORDING_FAILED:
                            changeMode();
                            sendToastToUi("Recording Start Failed\nPlease try again.");
                            break;
                        case STATE_USER_STOPPED:
                            changeMode();
                            break;
                        case STATE_SOCKET_CLOSED:
                            sendToastToUi("Lost connection. Reconnecting...");
                            // While paused, onPause has already cleaned up the client and onResume
                            // will start a new session, so no reconnect is started.
                            if (!_activityIsPaused) {
                                reconnect();
                            }
                            break;
                        case STATE_INTERNET_DESKTOP_STOPPED:
                            if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC) {
                                changeMode();
                            }
                            sendToastToUi("Stopped");
                            break;
                        case STATE_INTERNET_CONNECTION_LOST:
                            changeMode();
                            sendToastToUi("Lost Internet Connection Please try again");
                            break;
                        case STATE_INTERNET_CONNECTION_CONNECTED:
                            sendToastToUi("Internet: Connected");
                            break;

                    }
                }
            });

        }

        /**
         * Posts a long toast to the UI thread, so any thread can call it.
         */
        private void sendToastToUi(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StaticPopups.showToastMessage(message, mContext,
                            mThemePack, Toast.LENGTH_LONG);
                }
            });
        }

        /**
         * Maps numeric server statuses to session states. Status 30 shows its description and
         * becomes RECORDING_FAILED if recording never started, or RECORDING_STOPPED if it had.
         * Status 20 becomes RECORDING_STARTED. Status 5709 during a call becomes
         * INTERNET_DESKTOP_STOPPED with an extra toast. Any other number is ignored.
         */
        @Override
        public void processNewServerStatus(int newStatus, final String statusDescription) {
            switch (newStatus) {
                case 30:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StaticPopups.showToastMessage("Recorder status : " + statusDescription,
                                    mContext, mThemePack, Toast.LENGTH_LONG);
                        }
                    });
                    if (!mWebRTC_Client.recordingStarted()) {
                        processNewState(WEBRTC_STATE.STATE_RECORDING_FAILED);
                    } else {
                        processNewState(WEBRTC_STATE.STATE_RECORDING_STOPPED);
                    }
                    break;
                case 20:
                    processNewState(WEBRTC_STATE.STATE_RECORDING_STARTED);
                    break;
                case 5709:
                    if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC) {
                        processNewState(WEBRTC_STATE.STATE_INTERNET_DESKTOP_STOPPED);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StaticPopups.showToastMessage("Stopped by desktop",
                                        mContext, mThemePack, Toast.LENGTH_LONG);
                            }
                        });
                    }
                    break;
            }

        }

        /**
         * Called with the path of a finished call recording. It completes the call's metadata,
         * moves the file to the metadata's video filename and adds a video row to the database.
         */
        @Override
        public void liveRecordingComplete(String vidFileName) {
            mMetaData.setComments("Live : " + mUserName);
            // The checksum is computed from the file at its original path, before the rename;
            // renaming does not change the file's content.
            String checkSum = Sha1Hash.sha1Hash(FileToMD5.fileToMD5(vidFileName).toLowerCase() + "CHECKSUM_SALT");
            mMetaData.setCheckSum(checkSum);

            CaptureProfile mVideoCaptureProfile = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.HIGH, Capture.CaptureMode.MOVIE_FILE);
            mMetaData.setCaptureProfile(mContext, mVideoCaptureProfile);

            mMetaData.save();

            // The database row below records the new path from getVideoFilename.
            File tmpFile = new File(vidFileName);
            tmpFile.renameTo(new File(mMetaData.getVideoFilename()));

            Db_Connector db = new Db_Connector(mContext);
            ContentValues thisItem = new ContentValues();
            thisItem.put("quest_id", -1);
            thisItem.put("media_description", mMetaData.getStartTimeDisplayAsString());
            thisItem.put("media_title", "Live");
            // media_type 1 marks a video row, where bookmark photos use 0. Unlike photo rows, this
            // row sets no bookmark columns.
            thisItem.put("media_type", 1);
            thisItem.put("media_upload_id", mMetaData.getGUID());
            thisItem.put("media_parent_id", mParentID);
            thisItem.put("media_filename", mMetaData.getVideoFilename());
            thisItem.put("upload_selected", 1);
            thisItem.put("media_parent_type", mParentType);
            thisItem.put("claim_ref", mClaimRef);
            db.open();
            db.insertNewMedia(thisItem);
            db.close();
        }


    @Override
        public void sendLogToUI(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });


        }
        /**
         * Builds a new CameraPreview with the current camera choice and the width measured in
         * onCreate, and makes it the only child of vVidLayout. The start button is reset to its
         * idle icon before the preview resumes and the torch state is reapplied.
         */
        private void startCameraPreview() {
            // The preview being replaced lets its camera go first.
            if (mCamPreview != null) {
                mCamPreview.pause();
            }
            vVidLayout.removeAllViews();
            mCamPreview = new CameraPreview(this, mCamForwards, mVideoPointFullScreen.x);
            vVidLayout.addView(mCamPreview);
            mFlashingAnimation.reset();
            mSVGStartWebRTC.stopAnimation();
            mSVGStartWebRTC.setAlpha(1f);
            mSVGStartWebRTC.changeOuterAsset("svg_inner_liveclipper.svg");
            mCamPreview.resume();
            mCamPreview.setFlashActive(mFlashActive);
        }


        /* WebRTC Methods */
        private void startWebRTC() {
            // Joins the known room with connect when mRoomID is set; otherwise it adds a local
            // renderer and creates a room. Both calls take the peer limit of 20, the camera and
            // torch state, and the echo cancellation flag. Either way, the start button becomes a
            // flashing stop button.
            Log.d("WEBRTC", "startWebRTC");
            if (mRoomID != null) {
                connect(MAX_PEERS, mCamForwards,mFlashActive, ENABLE_ECHO_CANCELLATION);
            } else {
                addWebRTCStreamViews();
                createRoomAndConnect(MAX_PEERS, mCamForwards,mFlashActive, ENABLE_ECHO_CANCELLATION);
            }
            mFlashingAnimation.reset();
            mSVGStartWebRTC.changeOuterAsset("svg_inner_stop.svg");
            mSVGStartWebRTC.startOuterAnimation(mFlashingAnimation);
        }

        // Creates a renderer for a WebRTC video track
        private SurfaceViewRenderer createSurfaceViewRenderer() {
            // Each renderer shares the base class's EGL context, sits above the other video
            // surfaces as a media overlay, and fills its box, keeping the aspect ratio by
            // cropping.
            SurfaceViewRenderer svr = new SurfaceViewRenderer(this);
            svr.init(getRootEglBase().getEglBaseContext(), null);
            svr.setZOrderMediaOverlay(true);
            svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            return svr;
        }

        private void addWebRTCStreamViews() {
            // Replaces localSFR with a new renderer added at index 0, behind any children added
            // later.
            localSFR = createSurfaceViewRenderer();
            // go to videoLayout and add SVR's
            vVidLayout.addView(localSFR, 0);
        }


    // A method to set the correct output device when the view is created and the device changes state e.g. a headset is plugged or unplugged
    private void setSpeaker(){
        // Turns the speakerphone on when the headset is unplugged and off when it is plugged in.
        // Any other state, such as -1 from a broadcast without the extra, leaves the routing
        // alone.
        switch (mHeadsetState)
        {
            case 0:
                Log.d("HEADSET", "Headset is unplugged");
                audioManager.setSpeakerphoneOn(true);
                break;
            case 1:
                Log.d("HEADSET", "Headset is plugged");
                audioManager.setSpeakerphoneOn(false);

                break;
            default:
                Log.d("HEADSET", "I have no idea what the headset state is");
        }
    }
    /**
     * Registers the headset receiver. The headset plug broadcast is sticky, so Android delivers
     * the current state soon after registration and mHeadsetState is updated. The screen is then
     * restored: the preview in preview mode, or a fresh session in call mode, because onPause
     * cleaned up the client.
     */
    @Override
    public void onResume() {
        _activityIsPaused=false;
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myReceiver, filter);
        if (mConnectionWatcher != null) {
            mConnectionWatcher.resume(this);
        }
        super.onResume();
        setSpeaker();
        if (mCurrentMode == CURRENT_MODE.MODE_CAMERA_PREVIEW) {
            startCameraPreview();
        } else if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC) {
            // In call mode after a pause, the layout and local renderer are rebuilt before
            // startWebRTC, which uses connect if mRoomID is still set.
            mMarginLeft = 30;
            vVidLayout.removeAllViews();
            addWebRTCStreamViews();
            startWebRTC();
        }
    }

        /**
         * Unregisters the receiver that onResume registered and releases either the camera or the
         * WebRTC client. The mode is left unchanged, so onResume knows which one to restore.
         */
        @Override
        public void onPause() {
            _activityIsPaused=true;
            unregisterReceiver(myReceiver);
            if (mConnectionWatcher != null) {
                mConnectionWatcher.pause(this);
            }
            switch (mCurrentMode) {
                case MODE_CAMERA_PREVIEW:
                    if (mCamPreview != null) {
                        mCamPreview.pause();
                    }
                    TextView titleTextView = findViewById(R.id.titleTextView);
                    TextView contentTextView = findViewById(R.id.contentTextView);
                    titleTextView.setText("Start Your Live Call");
                    contentTextView.setText("Tap Live to contact your agent and start the call");
                    break;
                case MODE_WEBRTC:
                    mMarginLeft = 30;
                    // mRoomID is kept here, unlike in cleanUpWebRTC.
                    if (mWebRTC_Client != null) {
                        mWebRTC_Client.cleanUp();
                        mWebRTC_Client = null;
                    }
                    break;
            }
            super.onPause();
        }




        /**
         * In preview mode, back frees the preview and closes the activity. During a call it only
         * ends the call through STATE_USER_STOPPED, which leaves the user on the preview.
         */
        @Override
        public void onBackPressed() {
            switch (mCurrentMode) {
                case MODE_CAMERA_PREVIEW:
                    if (mCamPreview != null) {
                        mCamPreview.pause();
                        mCamPreview = null;
                    }
                    super.onBackPressed();
                    finish(); // close this activity
                    break;
                case MODE_WEBRTC:
                    processNewState(WEBRTC_STATE.STATE_USER_STOPPED);
                    break;
            }
        }

        /**
         * Tears down a session. The bookmark button is hidden, stop from the base class runs
         * before the client is cleaned up and dropped, and mRoomID is cleared so the next
         * startWebRTC creates a room.
         */
        private void cleanUpWebRTC() {
            mBookmarkButton.setVisibility(View.GONE);
            if (mWebRTC_Client != null) {
                stop();
                mWebRTC_Client.cleanUp();
                mWebRTC_Client = null;
            }
            mMarginLeft = 30;
            mRoomID = null;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }

    @Override
    protected void onStop() {
        // Location tracking stops whenever the activity is stopped.
        if (mLocationTracker != null) {
            mLocationTracker.stop();
        }
        super.onStop();
    }

        /**
         * True while the chronometer is counting. addRemotePeer sets it; changeMode and a
         * recording stop clear it.
         */
        boolean isChronometerRunning=false;

        /**
         * Shows or hides the recording dot on the UI thread. The animation is reset and cleared
         * before it restarts, so it always begins from its first frame.
         */
        private void showLiveFlashingRedDot(final boolean show) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecordingCircle.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                    if (show) {
                        mFlashingLiveCircleAnimation.reset();
                        mRecordingCircle.clearAnimation();
                        mRecordingCircle.startAnimation(mFlashingLiveCircleAnimation);
                    } else {
                        mFlashingLiveCircleAnimation.reset();
                        mRecordingCircle.clearAnimation();
                    }
                }
            });
        }

        /**
         * Transparent SurfaceView above the other views, on which a green ring 20 pixels thick is
         * briefly drawn. It ignores touches, so they reach the activity.
         */
        private class CustomView extends SurfaceView
        {
            private final Paint paint;
            private final SurfaceHolder mHolder;
            public CustomView(Activity_WebRTC webRTC_activity) {
                super(webRTC_activity.mContext);

                // setZOrderOnTop with a transparent pixel format lets the video show through
                // wherever nothing is drawn.
                setZOrderOnTop(true);

                mHolder = getHolder();
                mHolder.setFormat(PixelFormat.TRANSPARENT);
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0xff00ff00);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(20);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

            }

            @Override
            public boolean onTouchEvent(MotionEvent e)
            {
                // Returning false passes each touch on to the views and the activity beneath.
                return false;
            }

            /**
             * Draws a ring at a point given in 1280 by 720 frame coordinates and clears it a
             * second later. The point is scaled to the canvas, so 640 and 360 on a 1080 by 2340
             * canvas land at 540 and 1170. Creating the Handler needs a thread with a Looper, such
             * as the UI thread.
             */
            public void drawCircle(float x, float y){
                invalidate();
                if (mHolder.getSurface().isValid())
                {

                    Canvas canvas = mHolder.lockCanvas();
                    if(canvas !=null) {
                        y = (y/720)*canvas.getHeight();
                        x = (x/1280)*canvas.getWidth();

                        // The clear mode wipes the previous ring before the new one is drawn. The
                        // radius is 150 times the theme scale.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvas.drawColor(Color.TRANSPARENT);
                        canvas.drawCircle(x, y, 150*mThemePack.mScale, paint);
                        mHolder.unlockCanvasAndPost(canvas);
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Canvas canvas = mHolder.lockCanvas();
                                if (canvas != null) {
                                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                    mHolder.unlockCanvasAndPost(canvas);
                                }
                            }
                        };
                        handler.postDelayed(runnable, 1000);
                    }
                }
            }
            /**
             * Works like the other drawCircle but draws at the event's own view coordinates, with
             * no scaling.
             */
            public void drawCircle(MotionEvent e){
                invalidate();
                if (mHolder.getSurface().isValid())
                {

                    Canvas canvas = mHolder.lockCanvas();
                    if(canvas !=null) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvas.drawColor(Color.TRANSPARENT);
                        canvas.drawCircle(e.getX(), e.getY(), 150*mThemePack.mScale, paint);
                        mHolder.unlockCanvasAndPost(canvas);
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                Canvas canvas = mHolder.lockCanvas();
                                if (canvas != null) {
                                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                    mHolder.unlockCanvasAndPost(canvas);
                                }
                            }
                        };
                        handler.postDelayed(runnable, 1000);
                    }
                }
            }
            public void focus(MotionEvent e){}
        }


    /**
     * Turns gestures from gestureDetector into actions; only a long press does anything.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true from onDown lets the detector go on to recognise the long press.
         */
        @Override
        public boolean onDown(MotionEvent e) {

            return true;
        }


        @Override
        public boolean onDoubleTap(MotionEvent e) {

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Only single-finger presses make bookmarks. Multi-finger touches go to the client
            // through onTouchEvent.
            if (e.getPointerCount() <= 1) {

                if (mCurrentMode == CURRENT_MODE.MODE_WEBRTC) { // Long press bookmarks only in "live" mode
                    float touchedx = e.getRawX();
                    float touchedy = e.getRawY();
                    hasBookmarks = true;
                    // The raw screen point is scaled to a 1280 by 720 frame. On a 1080 by 2340
                    // display, a press at 540, 1170 becomes 640, 360.
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    int height = size.y;

                    float frameY = ((touchedy / height) * 720);
                    float frameX = ((touchedx / width) * 1280);


                    // From here the steps match the bookmark button, with frameX and frameY sent
                    // as the coordinate strings.
                    final MetaData newMeta = new MetaData(mContext);
                    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(final byte[] data, Camera camera) {
                            hasBookmarks = true;

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                            // Medium Quality image
                            final CaptureProfile mImageCaptureProfile = CaptureProfile.getCaptureProfile(Capture.CaptureQuality.MEDIUM, Capture.CaptureMode.MOVIE_FILE);

                            newMeta.generateNewGUID();
                            newMeta.setCaseNumber(mClaimRef);
                            newMeta.setLocationItem(new LocationItem(mLocationTracker.getLocation()));
                            newMeta.setCaptureProfile(mContext, mImageCaptureProfile);
                            newMeta.setStartTime(MetaData.GetUTCdatetimeAsDate());
                            newMeta.setExportMedia("false");
                            newMeta.setIsBookmarkImage(true);
                            newMeta.setParentGUID(mStreamID);
                            newMeta.save();


                            String photoPath = newMeta.getPhotoFilename();

                            //Add image to local DB
                            if (mParentID >= 0) {
                                Db_Connector db = new Db_Connector(mContext);
                                ContentValues thisItem = new ContentValues();
                                thisItem.put("quest_id", -1);
                                thisItem.put("media_description", newMeta.getStartTimeDisplayAsString());
                                thisItem.put("media_title", "Photo");
                                thisItem.put("claim_ref", mClaimRef);
                                thisItem.put("media_type", 0);
                                thisItem.put("media_upload_id", newMeta.getGUID());
                                thisItem.put("media_parent_id", mParentID);
                                thisItem.put("media_filename", newMeta.getPhotoFilename());
                                thisItem.put("upload_selected", 1);
                                thisItem.put("media_parent_type", mParentType);
                                thisItem.put("is_media_bookmark", 1);
                                thisItem.put("bookmark_parent_guid", mMetaData.getGUID());
                                db.open();
                                db.insertNewMedia(thisItem);
                                db.close();
                            }

                            try {

                                try (FileOutputStream fos = new FileOutputStream(photoPath)) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                }
                                String checkSum = Sha1Hash.sha1Hash(FileToMD5.fileToMD5(photoPath).toLowerCase() + "CHECKSUM_SALT");

                                newMeta.setCheckSum(checkSum);
                                newMeta.save();


                                EvidentialValidation val = new EvidentialValidation(mContext);
                                val.createValidationKeysAndStoreInKeychainForMetaDetails(newMeta);

                                String timeText = "";
                                if (mLocationTracker != null && mLocationTracker.locationAvailable()) {
                                    int maxchar=mChronometer.getText().length();
                                    if(maxchar==5)
                                    {
                                        timeText = "00:"+mChronometer.getText().toString()+".000";
                                    }
                                    else if(maxchar==7)
                                    {
                                        timeText = "0"+mChronometer.getText().toString()+".000";
                                    }

                                    sendBookmark(mLocationTracker.getLocation(),timeText,newMeta.getGUID(),frameX+"",frameY+"");
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            StaticPopups.showToastMessage("Location disabled. Please check device settings..",
                                                    mContext, mThemePack, Toast.LENGTH_LONG);
                                        }
                                    });
                                }
                            }
                            catch (Exception e)
                            {
                                // Failures are logged under the BOOKMARK tag.
                                Log.d("BOOKMARK","Exception:" + e.getLocalizedMessage());
                            }
                        }
                    };
                    if (mWebRTC_Client != null) {
                        mWebRTC_Client.takePhoto(pictureCallback);
                    }
                }

            }
        }

    }


    /**
     * During a call, multi-finger events also go to the client's handleTouch. Every event then
     * goes to the gesture detector, whose result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (mCurrentMode) {
            case MODE_WEBRTC:
                if (mWebRTC_Client != null) {
                    if (event.getPointerCount() > 1) {
                        mWebRTC_Client.handleTouch(event);
                    }
                }
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }


    /**
     * Updates mHeadsetState from the headset plug broadcast and reapplies the speaker routing.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_HEADSET_PLUG)) {

                // -1 is stored when the broadcast has no state extra, and setSpeaker ignores that
                // value.
                mHeadsetState = intent.getIntExtra("state", -1);
                setSpeaker();
            }
        }
    }
}
