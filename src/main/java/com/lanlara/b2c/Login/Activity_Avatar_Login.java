/*
 * Runs the login screen: it lays out a scaled, brand-coloured form with a claim reference, a PIN
 * and a settings dialog for the server address, then logs in through Login_Connector by typed PIN,
 * by deep-link extras or by a stored biometric-unlocked login. Every login goes through tryLogin.
 * It snapshots the stored preferences, calls the server, and on success (or on a matching offline
 * check) may show terms for a new claim and may offer biometric enrolment. It then records the
 * login in the local database, saves the credentials to SecurePreferences and starts either a
 * WebRTC call or the main app. The views, the theme pack and the settings dialog are rebuilt
 * together by initialiseViews on every configuration change, and the biometric controls are
 * refreshed from the preferences by updateBiometricsUI.
 */
package com.lanlara.b2c.Login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.DataManager.Login_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;
import com.lanlara.b2c.deeplink.DeepLinkActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Touches that no child view handles are consumed, and the back key closes the activity rather
 * than returning down the stack.
 */
public class Activity_Avatar_Login extends FragmentActivity {

    private static final boolean DROP_DB_ON_LAUNCH = false; // Debug only.

    private static final String DEFAULT_PROTOCOL = "http"; // Default protocol setting.

    private TextView vMiddleBit;
    private TextView vAdvancedTitle;

    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult, which only
     * evaluates results that carry this code.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Gate for the Login button. It is set synchronously when nothing needs asking, otherwise only
     * when the permission result arrives.
     */
    private boolean mAllPermissionsAccepted = false;
    /**
     * Derived in initialiseViews from whether the display is wider than it is tall, and passed to
     * the theme manager and the logo layout.
     */
    private boolean mLandscape;
    /**
     * Display scale relative to a 1280 px long axis, used to size buttons, check boxes and the
     * spinner.
     */
    private float mScale;
    private static final String loginMessage = "Logging In..";
    private EditText vReference;
    private EditText vClaimPin;
    private TextView vVersionNo;
    private TextView vReference_Label;
    private Db_Connector mDBCon;
    private Context mContext;
    /**
     * Set just before a button-started login and cleared by every Login_Callback outcome and by
     * onPause, so repeated taps show "Please wait.." instead of starting a second login.
     */
    private boolean bAttemptingLogin;
    private LinearLayout mLogoLayout;

    private LinearLayout mMainLayout;
    private LinearLayout mWoman_logo_container;

    private FrameLayout vLoginStartFrame;
    private boolean mLocationisEnabled;
    /**
     * Claim reference copied from the reference field by checkLoggedIn, and read afterwards by
     * getServiceData and getUserDisplayName.
     */
    private String mClaimRef;
    private ImageView mFingerprintButton;
    private TextWatcher mReferenceBiometricTextWatcher;
    private View.OnClickListener mFingerprintClickListener;
    /**
     * Claim reference stored at the last saved login, reloaded in initialiseViews and onResume. A
     * login with a different reference counts as a new user and must accept the terms, and the
     * fingerprint button is only shown while the field matches this value.
     */
    private String mPreviousClaimRef;
    private ThemePack mThemePack;
    /**
     * Encrypted preference store holding the server address, the hashes, the SDK credentials and
     * the biometric flags read and written throughout the login flow.
     */
    private SecurePreferences mPrefs;
    private TextView vProtocol;
    private TextView vClaimPin_Label;
    private EditText vAddress;
    private SVGButton mLoginSVGButton;
    private SVGButton mSVGSettingsButton;

    private SVGButton mSVGCloseSettings;
    private View vAdvancedLayout;
    private View vThemeSettingsLayout;
    private Dialog mDialogSettings;
    private CheckBox mCheckBoxSecure;
    private CheckBox mCheckShowBiometricPrompt;
    private Button mDisableBiometricsButton;
    private View mBiometricPromptSettings;
    private Activity mActivity;
    private TextView mSettingsDialog_textTitle;
    private FrameLayout mAIWoman;
    private TextView vFeatureMessages;
    private TextView vFeatureStatus;

    private ThemeManager mThemeManager;
    private ThemeManager.PRESET_BRAND mPresetAppBrand;
    /**
     * Intent boolean extra. When true, onCreate skips the automatic biometric prompt.
     */
    public static final String EXTRA_RETURNING_FROM_APP = "returning_from_app";

    /**
     * Salt mixed into the login_auth hash written by insertNewLoginRecord.
     */
    public static final String HASH_SALT = "YOUR_HASH_SALT";
    /**
     * Preference flag, true once the user has declined the enrolment prompt or unticked its check
     * box in settings.
     */
    public static final String USER_DISABLED_BIOMETRIC_PROMPT = "user_disabled_biometric_prompt";
    /**
     * Preference flag, true after a successful enrolment prompt. It is cleared by the disable
     * button or when the stored credentials are rejected by the server.
     */
    public static final String USER_ENABLED_BIOMETRICS = "user_enabled_biometrics";

    // See BiometricManager.Authenticators.
    public static final int ALLOWED_AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_WEAK |           // Weak biometrics, no device credential
            BiometricManager.Authenticators.BIOMETRIC_STRONG;          // Strong biometrics (e.g. fingerprint), no device credential

    /**
     * Seven values handed to Activity_WebRTC in this order: claim ref, SDK username, SDK password,
     * server, wss address, STUN server and display name. Every slot must be non-null before a call
     * starts.
     */
    private String[] mWebRTC_Pack = new String[7];

    /**
     * Builds "title initial surname" from the customer row for mClaimRef. For example, title "Mr",
     * first name "Sam" and surname "Green" give "Mr S Green"; with no row the result is
     * "(Username)". It reuses the mDBCon field, so checkLoggedIn must have assigned it first.
     */
    private String getUserDisplayName() {

        String sUserDisplayName = "";

        mDBCon.open();
        Cursor curCustomer = mDBCon.getCustomer(mClaimRef);
        if (curCustomer.moveToFirst()) {

            // Retrieve the database data.
            String vCustomerTitle = curCustomer.getString(curCustomer.getColumnIndex("customer_title"));
            String vCustomerFirstName = curCustomer.getString(curCustomer.getColumnIndex("customer_firstname"));
            String vCustomerSurname = curCustomer.getString(curCustomer.getColumnIndex("customer_surname"));

            // Null columns become empty strings so the length checks and substring below cannot
            // throw, and a missing part is simply left out.
            if (vCustomerTitle == null) vCustomerTitle = "";
            if (vCustomerFirstName == null) vCustomerFirstName = "";
            if (vCustomerSurname == null) vCustomerSurname = "";

            // Then concatenate as necessary.
            if (vCustomerTitle.length() > 0) {
                sUserDisplayName += vCustomerTitle;
            }
            if (vCustomerFirstName.length() > 0) {
                // A space is only added when something precedes it, so a missing title does not
                // leave a leading space.
                if (sUserDisplayName.length() > 0) {
                    sUserDisplayName += " ";
                }
                // Only the first character of the first name is kept as an initial.
                sUserDisplayName += vCustomerFirstName.substring(0,1);
            }
            if (vCustomerSurname.length() > 0) {
                if (sUserDisplayName.length() > 0) {
                    sUserDisplayName += " ";
                }
                sUserDisplayName += vCustomerSurname;
            }

            // Collapses doubled spaces, for instance from a title that already ends in a space. A
            // run of three spaces still leaves two.
            sUserDisplayName = sUserDisplayName.replace("  "," ");
        } else {
            sUserDisplayName = "(Username)";
        }
        curCustomer.close();
        mDBCon.close();

        return sUserDisplayName;
    }

    /**
     * Fills mWebRTC_Pack from the service row for mClaimRef. It returns true only when a row
     * exists and all seven slots are non-null. A null or empty claim ref returns false without
     * opening the database.
     */
    public boolean getServiceData() {

        if(mClaimRef != null && mClaimRef.length() > 0){

            // Uses its own connector instead of the mDBCon field, because getUserDisplayName below
            // opens and closes that field while this cursor is still open.
            Db_Connector mDBConServiceRequest = new Db_Connector(mContext);
            mDBConServiceRequest.open();
            Cursor mCursor = mDBConServiceRequest.getServiceData(mClaimRef);
            if (mCursor.moveToFirst()) {

                mWebRTC_Pack[0] = mClaimRef;
                mWebRTC_Pack[1] = mCursor.getString(mCursor.getColumnIndex("sdk_username"));
                mWebRTC_Pack[2] = mCursor.getString(mCursor.getColumnIndex("sdk_password"));
                mWebRTC_Pack[3] = mCursor.getString(mCursor.getColumnIndex("server"));
                // The socket address is always wss on port 10000 and is built from the settings
                // address field, independent of the secure check box.
                mWebRTC_Pack[4] = "wss://" + vAddress.getText().toString().trim() +  ":" + "10000";//Request standard WebRTC port.
                mWebRTC_Pack[5] = mCursor.getString(mCursor.getColumnIndex("stun_server"));
                mWebRTC_Pack[6] = getUserDisplayName();

                // Any null slot, for example an empty STUN column, rejects the pack. The display
                // name can never be null, since getUserDisplayName falls back to "(Username)".
                for (int webrtc_item = 0; webrtc_item < mWebRTC_Pack.length; webrtc_item++) {
                    if (mWebRTC_Pack[webrtc_item] == null) {
                        mCursor.close();
                        mDBConServiceRequest.close();
                        return false;
                    }
                }

                mCursor.close();
                mDBConServiceRequest.close();
                return true;
            }
            mCursor.close();
            mDBConServiceRequest.close();
        }
        return false;
    }

    /**
     * Returns true only if the database has a current login record, the reference field is
     * non-empty and getServiceData can fill the call pack. As a side effect it sets mClaimRef and
     * the mDBCon field.
     */
    private boolean checkLoggedIn(){

        mDBCon = new Db_Connector(mContext);
        mDBCon.open();
        Cursor c = mDBCon.getCurrentLogin();
        if (c.moveToFirst()) {

            // The claim ref for the call comes from the on-screen field, not from the login record
            // or the preferences.
            String refEditText = vReference.getText().toString();
            mClaimRef = refEditText;
            if(refEditText == null || refEditText.length() == 0){
                c.close();
                mDBCon.close();
                return false;
            } else {

                // The cursor and connection are closed before getServiceData opens its own
                // connection, and getUserDisplayName reopens mDBCon.
                c.close();
                mDBCon.close();

                return getServiceData();
            }
        }

        // No login record.
        c.close();
        mDBCon.close();

        return false;
    }

    /**
     * Sets mLocationisEnabled to whether the GPS or network provider is on. A provider whose check
     * throws counts as off.
     */
    private void checkIfLocationIsAvailable(){

        boolean network_enabled = false;
        boolean gps_enabled = false;

        LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

        try{gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ignored){}
        try{network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ignored){}

        // The dialog does not block. The flag is already false when this method returns, so
        // enabling location in settings only takes effect on the next login.
        if(!gps_enabled && !network_enabled){
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setMessage("Please enable location services to proceed");
            dialog.setPositiveButton("Open Location Settings", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mContext.startActivity(myIntent);
                }
            });

            dialog.setNegativeButton("Close app", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // "Close app" finishes only this activity.
                    finish();
                }
            });

            mLocationisEnabled = false;

            dialog.show();
        } else {
            mLocationisEnabled = true;
        }

    }

    /**
     * Starts the WebRTC call only when location is on and checkLoggedIn succeeds. Otherwise
     * nothing is launched, and the caller still dismisses its spinner.
     */
    private void launch2wayComms() {

        checkIfLocationIsAvailable();

        // The call needs this claim's own login record and service data.
        boolean loggedIn = checkLoggedIn();

        if(mLocationisEnabled && loggedIn) {
            Activity_WebRTC.launch(mActivity, mThemePack, mWebRTC_Pack);
        }

    }

    private void launchMainApp() {

        // The login screen finishes right after starting the main activity, so back from there
        // does not return here.
        Intent intent = new Intent(this, Activity_B2C.class);
        mActivity.startActivity(intent);

        // Close the login screen.
        finish();

    }

    /**
     * Sets mAllPermissionsAccepted only when fine location, coarse location, camera and audio are
     * all granted, and shows a toast otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:

                // Every permission is seeded as granted, so a permission that was not part of the
                // request counts as granted. For example, if only CAMERA was requested and it was
                // denied, only CAMERA is denied and the flag becomes false.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

                // fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // check for ACCESS_FINE_LOCATION, COARSE_LOCATION, CAMERA & RECORD_AUDIO
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){

                        mAllPermissionsAccepted = true;
                }
                else {
                    Toast.makeText(Activity_Avatar_Login.this, "Some Permission are Denied", Toast.LENGTH_SHORT)
                            .show();
                    mAllPermissionsAccepted = false;
                }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Asks only for the location, camera and audio permissions not yet granted. When none are
     * missing the flag is set at once; otherwise it keeps its current value until
     * onRequestPermissionsResult runs, so a tap that triggers the request with the flag still
     * false does not go on to log in.
     */
    public void requestPermissions() {

        List<String> oDeniedPermissions = new ArrayList<>();
        List<String> oRequiredPermissions = new ArrayList<>();


        // Coarse location is not requested here, but the result handler treats it as granted
        // through its default.
        if (!addPermission(oRequiredPermissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
            oDeniedPermissions.add("GPS");
        }
        if (!addPermission(oRequiredPermissions, Manifest.permission.CAMERA)) {
            oDeniedPermissions.add("Camera");
        }
        if (!addPermission(oRequiredPermissions, Manifest.permission.RECORD_AUDIO)) {
            oDeniedPermissions.add("Audio");
        }


        // Check permissions
        if (oRequiredPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, oRequiredPermissions.toArray(new String[oRequiredPermissions.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } else {
            mAllPermissionsAccepted = true;
        }

    }

    /**
     * Builds the views before reading the intent, because the deep-link path fills the reference
     * and address fields and tryLogin uses the theme pack and preferences. Permissions are
     * requested on every creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Hold activity pointer.
        mActivity = Activity_Avatar_Login.this;

        mContext = Activity_Avatar_Login.this;

        //To access Secure shared prefs.
        mPrefs = new SecurePreferences(mContext);

        initialiseViews();

        requestPermissions();

        Intent intent = getIntent();
        if (intent != null) {

            // Deep link login details.
            String extra_claim_ref = intent.getStringExtra(DeepLinkActivity.EXTRA_CLAIM_REF);
            String extra_full_hash = intent.getStringExtra(DeepLinkActivity.EXTRA_FULL_HASH);
            String extra_server_address = intent.getStringExtra(DeepLinkActivity.EXTRA_SERVER_ADDRESS);
            String extra_date = intent.getStringExtra(DeepLinkActivity.EXTRA_DATE);
            // A deep link logs in only when all four extras are present, using the full hash and
            // date in place of a PIN hash.
            if (extra_claim_ref != null && extra_full_hash != null && extra_server_address != null && extra_date != null) {

                // Automatically log the user in as usual.
                vReference.setText(extra_claim_ref);
                vAddress.setText(extra_server_address);
                tryLogin(
                        extra_claim_ref,
                        null,
                        extra_full_hash,
                        getString(R.string.deeplink_scheme) + "://" + extra_server_address,
                        extra_date
                );
            }

            // Prompt user for biometric login if it is fully enabled and not returning from the app.

            else if (!intent.getBooleanExtra(EXTRA_RETURNING_FROM_APP, false) && biometricsFullyEnabled()) {

                // Automatic biometric login happens only on a fresh open, not when the caller sets
                // EXTRA_RETURNING_FROM_APP, and only when biometricsFullyEnabled confirms that
                // stored credentials exist.
                showBiometricLoginPrompt();
            }
        }
    }

    /**
     * Rebuilds the whole screen and settings dialog for the new orientation. The new reference
     * field is refilled from the preferences, and the new PIN field starts empty.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientation change.
        // Sort out the main layout parameters.
        initialiseViews();
    }

    /**
     * Computes the orientation and scale, picks the brand, builds the theme pack, inflates the
     * layout and settings dialog, then styles and wires every control. Views used later (vAddress,
     * the check boxes, the fingerprint button) are only valid after this has run.
     */
    private void initialiseViews() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int longAxis = 0;
        if (metrics.widthPixels > metrics.heightPixels) {

            mLandscape = true;
            longAxis = metrics.widthPixels;
        } else {

            mLandscape = false;
            longAxis = metrics.heightPixels;
        }

        // Scale relative to a 1280 pixel long axis.
        mScale = ((float) longAxis / 1280);

        // Pick the brand preset from the package name.
        mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;
        switch(getPackageName()) {

            case "com.lanlara.b2c.coventbridge":
            case "com.lanlara.b2c.coventbridgeuk":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_COVENTBRIDGE;
                break;
            case "com.lanlara.b2c.crawfordinterview":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDINTERVIEW;
                break;
            case "com.lanlara.b2c.sedgwick":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_SEDGWICK;
                break;
            case "com.lanlara.b2c.examworks":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_EXAMWORKS;
                break;
            case "com.lanlara.b2c.qasss":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_QASSS;
                break;
            case "com.lanlara.b2c.davies":
            case "com.lanlara.b2c.daviesliveus":
            case "com.lanlara.b2c.davieslive":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_DAVIES;
                break;
            case "com.lanlara.b2c.brownsword":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_BROWNSWORD;
                break;
            case "com.lanlara.b2c.nfumlive":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_NFUMLIVE;
                break;
            case "com.lanlara.b2c.eviidlive":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_EVIIDLIVE;
                break;

        }

        mThemeManager = new ThemeManager(mContext, mLandscape, mScale);
        mThemePack = mThemeManager.getCurrentThemePack();

        // Inflated after the theme pack exists, because the styling below reads it.
        setContentView(R.layout.activity_login);

        // Must run before updateBiometricsUI and before any login, since it creates vAddress,
        // vProtocol, mCheckBoxSecure and the biometric settings controls.
        initSettingsDialog();

        mMainLayout = findViewById(R.id.main_layout);
        // Some brands get a fixed background colour; every other brand uses the theme's background
        // resource.
        if (mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_NFUMLIVE) {
            mMainLayout.setBackgroundColor(0xFFFFCB05);
        } else if (mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_EVIIDLIVE) {
            mMainLayout.setBackgroundColor(0xFF7CC5AC);
        } else if (mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_BROWNSWORD) {
            mMainLayout.setBackgroundColor(Color.WHITE);
        } else if (mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_CRAWFORDINTERVIEW) {
            mMainLayout.setBackgroundColor(Color.WHITE);
        } else if (mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_EXAMWORKS) {
            mMainLayout.setBackgroundColor(0xFF002F87);
        } else {
            mMainLayout.setBackgroundResource(mThemeManager.getCurrentBackgroundResourceID());
        }
        mMainLayout.setGravity(Gravity.CENTER);

        LinearLayout presenterLayout = findViewById(R.id.layoutLoginDetails);
        // The left and right padding is twice the element margin. For example, a margin of 12
        // gives 24 left and right and 12 top and bottom.
        presenterLayout.setPadding(
                mThemePack.mElementMargin << 1,
                mThemePack.mElementMargin,
                mThemePack.mElementMargin << 1,
                mThemePack.mElementMargin
        );

        // Create the Login button.
        vLoginStartFrame = findViewById(R.id.btnLoginFrame);

        LinearLayout loginPanel = generateLoginSVG(
                mContext,
                mScale
        );
        vLoginStartFrame.addView(loginPanel);

        mWoman_logo_container = findViewById(R.id.woman_logo_container);
        mWoman_logo_container.setGravity(Gravity.CENTER);

        setupWomanLogo(mWoman_logo_container, longAxis, this, mLandscape);

        vReference = findViewById(R.id.etxReference);
        vClaimPin = findViewById(R.id.etxClaimPin);
        vReference_Label = findViewById(R.id.lblReference);
        vClaimPin_Label = findViewById(R.id.lblClaimPin);

        LinearLayout.LayoutParams layoutParams_uiLoginInfo = new LinearLayout.LayoutParams(
                mThemePack.mMinViewWidthSmall,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Sorting out theming.
        vReference_Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        vReference.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        layoutParams_uiLoginInfo.setMargins(0,0,0,mThemePack.mElementMargin);
        vReference_Label.setTypeface(mThemePack.mTypeFace);
        vReference.setLayoutParams(layoutParams_uiLoginInfo);
        // Also becomes the value that separates an existing user from a new one in tryLogin.
        mPreviousClaimRef = getClaimRef();
        vReference.setText(mPreviousClaimRef);
        // Moves the cursor to the end of the prefilled reference.
        vReference.setSelection(vReference.getText().length());
        vReference.setTypeface(mThemePack.mTypeFace);

        layoutParams_uiLoginInfo = new LinearLayout.LayoutParams(
                mThemePack.mMinViewWidthSmall,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams_uiLoginInfo.setMargins(0,0,0,mThemePack.mElementMargin << 1);
        vClaimPin.setLayoutParams(layoutParams_uiLoginInfo);
        vClaimPin_Label.setTypeface(mThemePack.mTypeFace);
        vClaimPin_Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        vClaimPin.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        vClaimPin.setTypeface(mThemePack.mTypeFace);

        // The text colour follows the package or brand: primary colour, black, or white on the
        // remaining backgrounds.
        if (getPackageName().equals("com.lanlara.b2c.abacus")) {
            vClaimPin.setTextColor(getResources().getColor(R.color.b2c_colour_primary));
            vClaimPin_Label.setTextColor(getResources().getColor(R.color.b2c_colour_primary));
            vReference.setTextColor(getResources().getColor(R.color.b2c_colour_primary));
            vReference_Label.setTextColor(getResources().getColor(R.color.b2c_colour_primary));
        } else if (getPackageName().equals("com.lanlara.b2c.nfumlive") || getPackageName().equals("com.lanlara.b2c.qasss") ||
                mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_BROWNSWORD ||
                mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_CRAWFORDINTERVIEW) {
            vClaimPin.setTextColor(Color.BLACK);
            vClaimPin_Label.setTextColor(Color.BLACK);
            vReference.setTextColor(Color.BLACK);
            vReference_Label.setTextColor(Color.BLACK);
        } else {
            vClaimPin.setTextColor(Color.WHITE);
            vClaimPin_Label.setTextColor(Color.WHITE);
            vReference.setTextColor(Color.WHITE);
            vReference_Label.setTextColor(Color.WHITE);
        }

        // Show the version number.
        vVersionNo = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            vVersionNo = findViewById(R.id.versionNo);
            vVersionNo.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(vVersionNo != null) {
            vVersionNo.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
            vVersionNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
            vVersionNo.setTextColor(getResources().getColor(R.color.textColor));
        }

        FrameLayout mAdvanced_Frame = findViewById(R.id.advancedSettingButton_Frame);
        mAdvanced_Frame.setPadding(
                0,
                0,
                mThemePack.mElementMargin,
                0
        );

        // The button edge scales with the display. For example, 80 px at scale 1.0 and 120 px at
        // 1.5.
        mSVGSettingsButton = new SVGButton(
                mContext,
                SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_SETTINGS,
                (int) (80 * mScale),
            mThemePack.mSVGButtonBack,
                "svg_inner_cog.svg"
        );
        mSVGSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
            v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
            v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

            v.animate()
                    .scaleX(mThemePack.mAnim_Buttons.mScaleTo)
                    .scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                    .scaleY(mThemePack.mAnim_Buttons.mScaleTo)
                    .scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                    .alpha(mThemePack.mAnim_Buttons.mAlphaTo)
                    .alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                    .setDuration(mThemePack.mAnim_Buttons.mDuration)
                    .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                    .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
                    .start();

                // The dialog opens at once; the press animation runs alongside it.
                mDialogSettings.show();
            }
        });

        mAdvanced_Frame.addView(mSVGSettingsButton);

        mFingerprintButton = findViewById(R.id.btnBiometric);

        // Watch the claim reference field, hide the biometric button if
        // the current value does not match the stored value from last login.
        mReferenceBiometricTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean currentMatchesStored = s.toString().equals(mPreviousClaimRef);
                if (currentMatchesStored) {
                    mFingerprintButton.setVisibility(View.VISIBLE);
                } else {
                    mFingerprintButton.setVisibility(View.GONE);
                }
            }
        };

        mFingerprintClickListener = v ->
                showBiometricLoginPrompt();

        // The fingerprint button, text watcher and click listener must be assigned before this
        // call, which attaches or removes them.
        updateBiometricsUI();

        // Initialise the application variables.
        bAttemptingLogin = false;

        // Set the focus on the Reference edit text for the user to be able
        // to start filling in the Reference and Claim Password or PIN as soon as possible.
        vReference.requestFocus();

        // Animation of the login elements.
        presenterLayout.setAlpha(0);
        presenterLayout.setScaleX(0.8f);
        presenterLayout.setScaleY(0.8f);
        presenterLayout.animate()
                .setStartDelay(640)
                .scaleX(1.0f)
                .scaleXBy(0.2f)
                .scaleY(1.0f)
                .scaleYBy(0.2f)
                .alpha(1)
                .alphaBy(1)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(750)
                .start();
    }

    /**
     * Asks for a biometric and, on success, logs in with the credentials stored by the last saved
     * login. That is either the PIN hash or the full hash with its deep-link date, plus the stored
     * full server address. Cancel and the negative button are silent, and other errors show their
     * message.
     */
    private void showBiometricLoginPrompt() {

        BiometricPrompt biometricPrompt = new BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);

                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            // Ignore...

                        } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                            // Ignore...

                        } else {

                            Toast.makeText(mContext, errString, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        // Log the user in.
                        String sClaimRef = mPrefs.getString("store_claim_ref", null);
                        String sPin = mPrefs.getString("inet_pin_hash", null);
                        String sServerAddress = mPrefs.getString("inet_server_addr", null);
                        String sFullHash = mPrefs.getString("inet_full_hash", null);
                        String sDeeplinkDate = mPrefs.getString("inet_deeplink_date", null);
                        tryLogin(
                                sClaimRef,
                                sPin,
                                sFullHash,
                                sServerAddress,
                                sDeeplinkDate
                        );
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A rejected biometric is not final; the prompt stays open for another
                        // attempt.
                        super.onAuthenticationFailed();
                        Toast.makeText(mContext, getString(R.string.biometric_auth_fail), Toast.LENGTH_SHORT).show();
                    }
                });

        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Biometric login")
                        .setSubtitle("Log in using your biometric credential")
                        .setNegativeButtonText("Cancel")
                        .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
                        .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * The parameters shadow the fields of the same name, and the only caller passes those same
     * field values. The login button edge is 120 px times the scale.
     */
    private LinearLayout generateLoginSVG(
            final Context mContext,
            float mScale
    ) {

        LinearLayout mResultStaticLayout = new LinearLayout(mContext);
        mResultStaticLayout.setGravity(Gravity.CENTER);
        mResultStaticLayout.setClipChildren(false);
        mLoginSVGButton = new SVGButton(
                mContext,
                SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM,
                (int) (120 * mScale),
                mThemePack.mSVGButtonBack,
                0
        );
        // Set colour for NFUM
        if (getPackageName().equals("com.lanlara.b2c.nfumlive")) {
            mLoginSVGButton.addLabel("Login", mThemePack, 1f, Color.BLACK);
        } else {
            mLoginSVGButton.addLabel("Login", mThemePack, 1f);
        }
        mLoginSVGButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request permissions.
                requestPermissions();

                // Only continue if the permissions have been accepted.
                if (mAllPermissionsAccepted) {

                    v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                    v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

                    v.animate()
                            .scaleX(mThemePack.mAnim_Buttons.mScaleTo)
                            .scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                            .scaleY(mThemePack.mAnim_Buttons.mScaleTo)
                            .scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                            .alpha(mThemePack.mAnim_Buttons.mAlphaTo)
                            .alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                            .setDuration(mThemePack.mAnim_Buttons.mDuration)
                            .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                            .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
                            .start();

                    // Prevents a second server login while one is in flight, since
                    // bAttemptingLogin is only cleared by a callback or onPause.
                    if (bAttemptingLogin) {

                        StaticPopups.showToastMessage("Please wait..", mContext, mThemePack, Toast.LENGTH_LONG);
                    } else {

                        // A missing reference or PIN is ignored silently. A missing address gets a
                        // toast, because that field sits in the settings dialog and is easy to
                        // miss.
                        if (vReference.length() <= 0) {

                            // Reference needs to be entered - ignore this.
                        } else if (vClaimPin.length() <= 0) {

                            // The user has entered a claim reference and no PIN - just ignore this.
                        } else if (vAddress.length() <= 0) {

                            StaticPopups.showToastMessage("Please enter server address.", mContext, mThemePack, Toast.LENGTH_LONG);

                        } else {

                            // Set before tryLogin, so taps during the spinner hit the guard above.
                            bAttemptingLogin = true;

                            // At this stage try to perform the login if possible.
                            String sClaimRef = vReference.getText().toString();
                            // Only the SHA-1 hash of the PIN is passed on, compared and stored.
                            String sClaimPin = Sha1Hash.sha1Hash(vClaimPin.getText().toString());
                            String sServerAddress = vProtocol.getText().toString() + "://" + vAddress.getText().toString().trim();

                            tryLogin(
                                    sClaimRef,
                                    sClaimPin,
                                    sServerAddress
                            );
                        }
                    }
                }
            }
        });

        mResultStaticLayout.addView(mLoginSVGButton);

        return mResultStaticLayout;
    }

    /**
     * Login with a PIN hash only, without a full hash or deep link date.
     */
    private void tryLogin(String sClaimRef, String sPin, String sServerAddress) {
        tryLogin(sClaimRef, sPin, null, sServerAddress, null);
    }

    /**
     * Supply either the sPin argument or both sFullHash and sDeeplinkDate for normal login.
     */
    private void tryLogin(final String sClaimRef, final String sPin, final String sFullHash, final String sServerAddress, final String sDeeplinkDate) {

        // Initialise a progress dialog to show busy state.
        final Dialog loginSpinnerDialog = new AlertDialog.Builder(mContext, R.style.ProgressDialogTheme).create();
        // Cannot be cancelled; only the callbacks or appLaunchRunnable dismiss it.
        loginSpinnerDialog.setCancelable(false);
        Window window = loginSpinnerDialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        window.setAttributes(windowParams);

        loginSpinnerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // Set the theme here.
                loginSpinnerDialog.setContentView(R.layout.dialog_spinner);
                TextView vBusyText = loginSpinnerDialog.findViewById(R.id.txtBusyText);
                vBusyText.setText(loginMessage);
                View vProgressLayout = loginSpinnerDialog.findViewById(R.id.progressLayout);

                // Without a theme pack the spinner keeps its layout defaults.
                if(mThemePack != null) {

                    // The spinner edge is 32 px times the scale. For example, 48 px at scale 1.5.
                    vProgressLayout.findViewById(R.id.busySpinner).setLayoutParams(new LinearLayout.LayoutParams(
                            (int) (32 * mScale),
                            (int) (32 * mScale)
                    ));

                    // Set the colour according to the selected theme.
                    vProgressLayout.setBackgroundColor(mThemePack.mThemeColour);
                    vProgressLayout.setPadding(
                            mThemePack.mElementMargin,
                            mThemePack.mElementMargin,
                            mThemePack.mElementMargin,
                            mThemePack.mElementMargin
                    );

                    vBusyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
                    vBusyText.setPadding(
                            mThemePack.mElementMargin,
                            0,
                            0,
                            0
                    );
                    vBusyText.setTextColor(mThemePack.mTextColourLight);
                    vBusyText.setTypeface(mThemePack.mTypeFace);
                }
            }
        });

        // Show the busy dialog.
        loginSpinnerDialog.show();

        // The order matters. The login record must exist before launch2wayComms, whose
        // checkLoggedIn needs a current login. storeSharedPrefs only writes when the local
        // database has service data for the claim ref. Listed packages start a WebRTC call and all
        // others open the main app; the spinner is dismissed last.
        Runnable appLaunchRunnable = () -> {

            // Record the login in the database.
            insertNewLoginRecord(sClaimRef);

            // Store the login details in the shared preferences.
            storeSharedPrefs(sClaimRef, sPin, sFullHash, sServerAddress, sDeeplinkDate);

            // Launch the relevant Activity.
            switch (getPackageName()) {
                // WebRTC
                case "com.lanlara.b2c.nfumlive":
                case "com.lanlara.b2c.examworks":
                case "com.lanlara.b2c.coventbridge":
                case "com.lanlara.b2c.aviva":
                case "com.lanlara.b2c.crawfordinterview":
                case "com.lanlara.b2c.sedgwick":
                case "com.lanlara.b2c.coventbridgeuk":
                case "com.lanlara.b2c.eviidlive":
                case "com.lanlara.b2c.qasss":
                case "com.lanlara.b2c.daviesliveus":
                case "com.lanlara.b2c.davieslive":
                case "com.lanlara.b2c.brownsword":
                case "com.lanlara.b2c.abacus":
                    launch2wayComms();
                    break;

                default:
                    launchMainApp();
                    break;
            }

            loginSpinnerDialog.dismiss();
        };

        // Offers biometric enrolment only when the resource string allows it, the device can
        // authenticate, the user is not yet enrolled and has not opted out. Every path ends in
        // appLaunchRunnable, so declining or failing enrolment never blocks the login.
        Runnable biometricPromptRunnable = () -> {

            // Prompt for biometric login if available and not disabled by the user.

            boolean biometricsAllowed = Boolean.parseBoolean(getString(R.string.biometrics_allowed));
            boolean enabledInPrefs = mPrefs.getBoolean(USER_ENABLED_BIOMETRICS, false);
            BiometricManager biometricManager = BiometricManager.from(mContext);
            boolean canAuthenticate = (biometricManager.canAuthenticate(ALLOWED_AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS);
            boolean userDisabledPrompt = mPrefs.getBoolean(USER_DISABLED_BIOMETRIC_PROMPT, false);

            if (biometricsAllowed && canAuthenticate && !enabledInPrefs && !userDisabledPrompt) {

                BiometricPrompt biometricPrompt = new BiometricPrompt(
                        this,
                        ContextCompat.getMainExecutor(mContext),
                        new BiometricPrompt.AuthenticationCallback() {

                            @Override
                            public void onAuthenticationError(int errorCode,
                                                              @NonNull CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);

                                // The "Do not ask again" button arrives as the negative-button
                                // error and permanently hides this offer until the settings check
                                // box is ticked again.
                                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                    // The user chose not to be asked again - disable the prompt.
                                    mPrefs.edit().putBoolean(USER_DISABLED_BIOMETRIC_PROMPT, true).apply();

                                } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                                    // Ignore...

                                } else {

                                    Toast.makeText(mContext, errString, Toast.LENGTH_SHORT).show();
                                }

                                // Log the user in.
                                new Handler(Looper.getMainLooper()).postDelayed(appLaunchRunnable, 200);
                            }

                            @Override
                            public void onAuthenticationSucceeded(
                                    @NonNull BiometricPrompt.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);

                                // Store the result for future biometric logins.
                                mPrefs.edit().putBoolean(USER_ENABLED_BIOMETRICS, true).apply();

                                // Log the user in.
                                appLaunchRunnable.run();
                                // Runs after the credentials are stored, so the fingerprint button
                                // can appear right away.
                                updateBiometricsUI();
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();
                                // The prompt stays open for another try; its success or error logs
                                // the user in.
                                Toast.makeText(mContext, getString(R.string.biometric_auth_fail), Toast.LENGTH_SHORT).show();
                            }
                        });

                BiometricPrompt.PromptInfo promptInfo =
                        new BiometricPrompt.PromptInfo.Builder()
                                .setTitle("Enable biometric login?")
                                .setSubtitle("Log in using your biometric credential")
                                .setNegativeButtonText("Do not ask again")
                                .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
                                .build();

                biometricPrompt.authenticate(promptInfo);

            } else {

                // Log the user in.
                appLaunchRunnable.run();
            }

        };

        // A claim ref that differs from mPreviousClaimRef counts as a new user. On the first
        // login, getClaimRef returns "", so every reference is new. The new-user path closes the
        // spinner before the terms dialog; the existing-user path keeps it until
        // appLaunchRunnable.
        Runnable loginSuccessRunnable = () -> {

            // New user.
            if (!sClaimRef.equals(mPreviousClaimRef)) {

                // Close the loading dialog and show the terms dialog before any more workflow.
                loginSpinnerDialog.dismiss();
                showTermsDialog(biometricPromptRunnable);
            } else {

                // Existing user.
                biometricPromptRunnable.run();
            }
        };

        // Read before the login call, because a successful login's storeSharedPrefs would
        // overwrite these values.
        String previousServerAddress = mPrefs.getString("inet_server_addr", null);
        String previousPinHash = mPrefs.getString("inet_pin_hash", null);
        String previousClaimRef = mPrefs.getString("store_claim_ref", null);
        String previousUser = mPrefs.getString("inet_user", null);
        String previousPassword = mPrefs.getString("inet_password", null);
        String previousFullHash = mPrefs.getString("inet_full_hash", null);
        String previousDeeplinkDate = mPrefs.getString("inet_deeplink_date", null);
        // A null stored value never matches. For example, a stored PIN hash equal to the hash just
        // typed, with the same server address and claim ref, satisfies serversMatch, refsMatch and
        // pinsMatch.
        boolean serversMatch = previousServerAddress != null && previousServerAddress.equals(sServerAddress);
        boolean pinsMatch = previousPinHash != null && previousPinHash.equals(sPin);
        boolean refsMatch = previousClaimRef != null && previousClaimRef.equals(sClaimRef);
        boolean fullHashesMatch = previousFullHash != null && previousFullHash.equals(sFullHash);
        boolean deeplinkDatesMatch = previousDeeplinkDate != null && previousDeeplinkDate.equals(sDeeplinkDate);

        // Attempt the login.
        new Login_Connector().login(mContext, new Login_Callback() {

            @Override
            public void loginSuccess(String guid) {

                bAttemptingLogin = false;

                // The server GUID is stored for later use before the post-login flow runs.
                mPrefs.edit().putString("authGUID", guid).apply();

                loginSuccessRunnable.run();
            }

            @Override
            public void loginFail() {

                bAttemptingLogin = false;
                loginSpinnerDialog.dismiss();
                StaticPopups.showToastMessage("Wrong claim or PIN please try again", mContext, mThemePack, Toast.LENGTH_LONG);
                // Stored credentials that exactly match the ones the server just rejected are
                // wiped. Biometric login is switched off with them, so a biometric login with an
                // outdated PIN hash removes the fingerprint button instead of failing again on the
                // next open.
                if (serversMatch && refsMatch && (pinsMatch || (fullHashesMatch && deeplinkDatesMatch))) {
                    mPrefs.edit().putString("inet_pin_hash", null).putString("inet_full_hash", null).putString("inet_deeplink_date", null).putBoolean(USER_ENABLED_BIOMETRICS, false).apply();
                    updateBiometricsUI();
                }
            }

            @Override
            public void noConnection() {

                bAttemptingLogin = false;
                loginSpinnerDialog.dismiss();

                // Server address, ref and hash haven't changed - can pick up stored user and password for webrtc connection.
                boolean matches = serversMatch && refsMatch && previousUser != null && previousPassword != null
                        && (pinsMatch || (fullHashesMatch && deeplinkDatesMatch));

                // See if the stored full hash can be verified with the entered PIN hash; if so, store the PIN hash.
                if (!matches && sPin != null && previousFullHash != null && previousDeeplinkDate != null) {

                    String sHashIn = previousDeeplinkDate + sPin + "YOUR_FULL_HASH_SALT";
                    String sHashVal = Sha1Hash.sha1Hash(sHashIn);
                    if (sHashVal.equals(previousFullHash)) {

                        matches = true;
                        mPrefs.edit().putString("inet_pin_hash", sPin).apply();
                    }
                }

                if(matches) {

                    // An offline success follows the same path as a server success, including
                    // terms, enrolment, the database record and the preference writes.
                    loginSuccessRunnable.run();

                } else {

                    // Display the connection error.
                    StaticPopups.showToastMessage("Check connection", mContext, mThemePack, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void loginForAuthSuccess(String guid) {
                // Not used here.
            }

        }, sClaimRef, sPin, sFullHash, sServerAddress, sDeeplinkDate, Login_Connector.LOGIN_TYPE.FULL_LOGIN);
    }

    /**
     * Sizes the logo from the long axis. For example, a long axis of 1280 gives a 512 px image, 12
     * px margins and 6 px background padding.
     */
    private void setupWomanLogo(LinearLayout mContainerLayout, int longAxis, Context context, boolean mLandscape) {

        // Add the logo w/background panel.
        int logoPadding = (int) (0.01f * longAxis);
        LinearLayout mLogo = addLogo(
                context,
                (int) (0.4f * longAxis),
                logoPadding >> 1,
                logoPadding,
                logoPadding,
                mLandscape
        );

        // Add the logo to the container.
        mContainerLayout.addView(mLogo);
    }

    /**
     * Also stores the wrapper in mLogoLayout, replacing any earlier one on a rebuild. The image is
     * a square of avatarSize using the theme's brand resource.
     */
    private LinearLayout addLogo(Context context, int avatarSize, int bgPadding, int margin, int marginBottom, boolean mLandscape) {

        mLogoLayout = new LinearLayout(context);
        mLogoLayout.setBackgroundColor(0);
        mLogoLayout.setPadding(bgPadding, bgPadding, bgPadding, bgPadding);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // width w/padding.
                LinearLayout.LayoutParams.WRAP_CONTENT // height w/padding.
        );
        layoutParams.gravity = Gravity.TOP;
        layoutParams.setMargins(
                margin, // left.
                margin, // top.
                margin, // right.
                marginBottom // bottom.
        );
        mLogoLayout.setLayoutParams(layoutParams);

        ImageView logo_image = new ImageView(context);
        logo_image.setImageResource(mThemePack.mBrandResourceID);
        logo_image.setAdjustViewBounds(true);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        mLogoLayout.addView(logo_image, imageLayoutParams);
        mLogoLayout.setGravity(Gravity.TOP);

        logo_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                v.setAlpha(mThemePack.mAnim_AvatarClick.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_AvatarClick.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_AvatarClick.mScaleFrom);

                v.animate()
                        .scaleX(mThemePack.mAnim_AvatarClick.mScaleTo)
                        .scaleXBy(mThemePack.mAnim_AvatarClick.mScaleAmount)
                        .scaleY(mThemePack.mAnim_AvatarClick.mScaleTo)
                        .scaleYBy(mThemePack.mAnim_AvatarClick.mScaleAmount)
                        .alpha(mThemePack.mAnim_AvatarClick.mAlphaTo)
                        .alphaBy(mThemePack.mAnim_AvatarClick.mAlphaAmount)
                        .setDuration(mThemePack.mAnim_AvatarClick.mDuration)
                        .setStartDelay(mThemePack.mAnim_AvatarClick.mStartOffset)
                        .setInterpolator(mThemePack.mAnim_AvatarClick.mInterpolator)
                        .start();
            }

        });

        // Fade the logo in.
        logo_image.setAlpha(0f);
        logo_image.animate()
                .setDuration(1700)
                .setStartDelay(1000)
                .setInterpolator(new DecelerateInterpolator())
                .alpha(1f)
                .alphaBy(1f)
                .start();

        return mLogoLayout;
    }

    /**
     * Saves the login to the preferences only when the local database has a service row for the
     * claim ref; otherwise every key keeps its old value. Later offline checks and biometric
     * logins depend on these keys.
     */
    private void storeSharedPrefs(String sClaimRef, String sPin, String sFullHash, String sServerAddress, String sDeeplinkDate) {

        // Store the service details.
        Db_Connector mDBCon = new Db_Connector(mContext);
        mDBCon.open();
        Cursor curService = mDBCon.getServiceData(sClaimRef);
        if (curService.moveToFirst()) {
            mPrefs.edit().putString("inet_server_addr", sServerAddress).apply();
            String sProtocol = null;
            if (sServerAddress.startsWith("https")) {
                sProtocol = "https";
            } else if (sServerAddress.startsWith("http")) {
                sProtocol = "http";
            }
            if (sProtocol != null) {
                mPrefs.edit().putBoolean("LGN_SET_SEC_SET", sProtocol.equals("https")).apply();
                mPrefs.edit().putString("inet_server_address_middle", sServerAddress.replaceFirst(sProtocol + "://", "")).apply();
            }
            // The socket address uses the settings address field and the current check box, not
            // sServerAddress, so after a deep link it reflects the field filled in onCreate.
            if(mCheckBoxSecure.isChecked()){
                mPrefs.edit().putString("yrf_ws_address", "wss://" + vAddress.getText().toString().trim() +  ":" + "10000").apply();//Request standard WebRTC port.
            }else{
                mPrefs.edit().putString("yrf_ws_address", "ws://" + vAddress.getText().toString().trim() +  ":" + "10000").apply();
            }
            mPrefs.edit().putString("inet_user", curService.getString(curService.getColumnIndex("sdk_username"))).apply();
            mPrefs.edit().putString("inet_password", curService.getString(curService.getColumnIndex("sdk_password"))).apply();
            // Null hashes are skipped rather than written. A PIN login therefore keeps an earlier
            // deep-link full hash and date, which lets the offline check in noConnection still use
            // them.
            if (sPin != null) {
                mPrefs.edit().putString("inet_pin_hash", sPin).apply();
            }
            if (sFullHash != null) {
                mPrefs.edit().putString("inet_full_hash", sFullHash).apply();
            }
            if (sDeeplinkDate != null) {
                mPrefs.edit().putString("inet_deeplink_date",  sDeeplinkDate).apply();
            }
            mPrefs.edit().putString("textfield6", sClaimRef).apply();
            mPrefs.edit().putString("store_claim_ref", sClaimRef).apply();
        }
        curService.close();
        mDBCon.close();
    }

    /**
     * Adds a local login row whose login_auth is the SHA-1 of the Date string, HASH_SALT and
     * "Success!" in that order. This row is what getCurrentLogin in checkLoggedIn later finds.
     */
    private void insertNewLoginRecord(String claim_ref) {
        Db_Connector mDBCon = new Db_Connector(mActivity);
        mDBCon.open();

        ContentValues values = new ContentValues();
        Date now = new Date();
        String login_date = now.toString();

        // Values
        values.put("claim_ref", claim_ref);
        values.put("login_date", login_date);
        String authHashInput = login_date + HASH_SALT + "Success!";
        values.put("login_auth", Sha1Hash.sha1Hash(authHashInput));

        // Insert the login record.
        mDBCon.insertNewLogin(values);
        mDBCon.close();
    }

    /**
     * Returns "" when no claim ref has been stored, so the first login always counts as a new
     * user.
     */
    private String getClaimRef(){
        return mPrefs.getString("store_claim_ref","");
    }



    /**
     * Finishes instead of returning down the stack, matching onKeyDown.
     */
    @Override
    public void onBackPressed() {
        // Close the activity instead of going back down the stack.
        finish();
    }

    /**
     * Clears the in-flight flag, so a login left running when the screen was paused does not block
     * a new attempt afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Reset the login state.
        bAttemptingLogin = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A login or the settings dialog may have changed the stored claim ref and biometric flags, so
     * both are reloaded whenever the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mPreviousClaimRef = getClaimRef();

        updateBiometricsUI();
    }

    /**
     * Builds the settings dialog, which holds the server fields and biometric controls. It needs
     * mThemePack, so it runs after the theme is built; a rotation replaces the old dialog and its
     * views.
     */
    private void initSettingsDialog() {

        mDialogSettings = new Dialog(mContext, R.style.AppThemeTransparent);
        mDialogSettings.setContentView(R.layout.dialog_settings);
        mDialogSettings.setCancelable(true);
        mDialogSettings.setCanceledOnTouchOutside(true);
        mDialogSettings.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        vAdvancedLayout = mDialogSettings.findViewById(R.id.layoutAdvancedSettings);
        vThemeSettingsLayout = mDialogSettings.findViewById(R.id.layoutThemeSettings);

        setupAdvancedView(vAdvancedLayout);
        // The theme settings section is always hidden; only the server and biometric sections are
        // shown.
        vThemeSettingsLayout.setVisibility(View.GONE);

        FrameLayout mCloseDialog_Frame = mDialogSettings.findViewById(R.id.closeButton_Frame);
        mCloseDialog_Frame.setPadding(
                0,
                0,
                (mThemePack.mElementMargin << 1),
                (mThemePack.mElementMargin << 1)
        );
        // Sized from the theme pack's own scale rather than mScale.
        mSVGCloseSettings = new SVGButton(
                mContext,
                SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM,
                (int) (100 * mThemePack.mScale),
            mThemePack.mSVGButtonBack,
                0
        );
        mSVGCloseSettings.addLabel("Back", mThemePack, 0.9f);
        mCloseDialog_Frame.addView(mSVGCloseSettings);

        mSVGCloseSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogSettings.dismiss();

            }
        });

        vThemeSettingsLayout.setPadding(
                mThemePack.mElementPadding,
                mThemePack.mElementPadding,
                mThemePack.mElementPadding,
                mThemePack.mElementPadding
        );
        vAdvancedLayout.setPadding(
                mThemePack.mElementPadding,
                mThemePack.mElementPadding,
                mThemePack.mElementPadding,
                mThemePack.mElementPadding
        );
        vAdvancedLayout.setMinimumWidth(mThemePack.mMinViewWidthSmall);

    }

    /**
     * Adds a missing permission to the request list. Returns false only when the permission is
     * missing and the system would not show a rationale, as on a first request or after "don't ask
     * again"; returns true when granted or when a rationale applies.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ActivityCompat.checkSelfPermission(this, permission)    != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }

        return true;
    }

    /**
     * Styles and fills the server protocol and address fields, then wires the secure check box,
     * the enrolment-prompt check box and the biometric disable button.
     */
    private void setupAdvancedView(View vView) {

        vAdvancedTitle = vView.findViewById(R.id.lblSectionServer);
        vAdvancedTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        vAdvancedTitle.setTypeface(mThemePack.mTypeFace);
        vAdvancedTitle.setPadding(
                mThemePack.mElementPadding,
                mThemePack.mElementPadding >> 1,
                mThemePack.mElementPadding,
                mThemePack.mElementPadding >> 1
        );
        vAdvancedTitle.setTextColor(mThemePack.mTextColourLight);
        vAdvancedTitle.setBackgroundColor(mThemePack.mThemeColourLight);
        vAdvancedTitle.setMinimumWidth(mThemePack.mMinViewWidthSmall);
        LinearLayout.LayoutParams layoutParams_adv_settings = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams_adv_settings.setMargins(0,0,0,mThemePack.mElementPadding);
        vAdvancedTitle.setLayoutParams(layoutParams_adv_settings);

        vProtocol = vView.findViewById(R.id.serverProtocol);
        vMiddleBit = vView.findViewById(R.id.serverMiddleBit);
        vAddress = vView.findViewById(R.id.serverAddress);

        //Style the fields
        vProtocol.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        vProtocol.setTypeface(mThemePack.mTypeFace);
        vMiddleBit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        vMiddleBit.setTypeface(mThemePack.mTypeFace);
        vMiddleBit.setPadding(0,0,mThemePack.mElementPadding,0);
        vAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        vAddress.setTypeface(mThemePack.mTypeFace);
        vAddress.setMaxWidth(mThemePack.mMinViewWidthSmall - mThemePack.mElementMargin);
        // The default is replaced right below by the secure check box state.
        vProtocol.setText(DEFAULT_PROTOCOL);

        // Set the previously stored server address, if any.
        String middle_server_address = mPrefs.getString("inet_server_address_middle", null);
        if (middle_server_address != null) {
            vAddress.setText(middle_server_address);
        } else {
            // Default to the server address defined in strings.
            middle_server_address = mContext.getResources().getString(R.string.default_server_address);
            vAddress.setText(middle_server_address);
        }

        mCheckBoxSecure = vView.findViewById(R.id.checkSecure);
        LinearLayout.LayoutParams layoutParams_checkbox = new LinearLayout.LayoutParams(
            (int) (38F * mScale),
            (int) (38F * mScale)
        );
        // Quarter of the margin on the left and half on the right. For example, a margin of 12
        // gives 3 and 6.
        layoutParams_checkbox.setMargins(mThemePack.mElementMargin >> 2,0,mThemePack.mElementMargin >> 1,0);
        mCheckBoxSecure.setLayoutParams(layoutParams_checkbox);
        // With no saved setting the box starts checked, so the protocol defaults to https.
        mCheckBoxSecure.setChecked(mPrefs.getBoolean("LGN_SET_SEC_SET", true));

        if(mCheckBoxSecure.isChecked()){
            vProtocol.setText("https");
        }else{
            vProtocol.setText("http");
        }

        // Only the label changes here. The choice is saved to the preferences at the next login
        // that stores data.
        mCheckBoxSecure.setOnCheckedChangeListener(
            new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        vProtocol.setText("https");
                    }else{
                        vProtocol.setText("http");
                    }
                }
            }
        );

        mBiometricPromptSettings = mDialogSettings.findViewById(R.id.layoutBiometricPrompt);

        mCheckShowBiometricPrompt = mBiometricPromptSettings.findViewById(R.id.checkShowBiometricPrompt);
        mCheckShowBiometricPrompt.setLayoutParams(layoutParams_checkbox);
        // The box is the inverse of the opt-out flag: ticked means the enrolment prompt may be
        // shown. updateBiometricsUI's setChecked can fire this listener, but it writes back the
        // value it just read.
        mCheckShowBiometricPrompt.setOnCheckedChangeListener((buttonView, isChecked) ->
            mPrefs.edit().putBoolean(USER_DISABLED_BIOMETRIC_PROMPT, !isChecked).apply()
        );

        TextView textShowBiometricPrompt = mDialogSettings.findViewById(R.id.textShowBiometricPrompt);
        textShowBiometricPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        textShowBiometricPrompt.setTypeface(mThemePack.mTypeFace);

        mDisableBiometricsButton = mDialogSettings.findViewById(R.id.disableBiometricsButton);

        // Switching biometric login off requires a successful biometric first. Errors, cancel and
        // failed attempts leave it on.
        mDisableBiometricsButton.setOnClickListener(v -> {

            BiometricPrompt biometricPrompt = new BiometricPrompt(
                    this,
                    ContextCompat.getMainExecutor(this),
                    new BiometricPrompt.AuthenticationCallback() {

                        @Override
                        public void onAuthenticationError(int errorCode,
                                                          @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                // Ignore...

                            } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                                // Ignore...

                            } else {

                                Toast.makeText(mContext, errString, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onAuthenticationSucceeded(
                                @NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);

                            // Turn biometric login off.
                            mPrefs.edit().putBoolean(USER_ENABLED_BIOMETRICS, false).apply();

                            // Refresh the biometric controls.
                            updateBiometricsUI();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            Toast.makeText(mContext, getString(R.string.biometric_auth_fail), Toast.LENGTH_SHORT).show();
                        }
                    });

            BiometricPrompt.PromptInfo promptInfo =
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Disabling biometric login")
                            .setSubtitle("Log in using your biometric credential")
                            .setNegativeButtonText("Cancel")
                            .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
                            .build();

            biometricPrompt.authenticate(promptInfo);
        });
    }

    /**
     * True only when the build allows biometrics, the device can authenticate, the user enrolled,
     * and a PIN hash or a full hash with its date is stored. The resource string counts as true
     * only for "true", in any case.
     */
    private boolean biometricsFullyEnabled() {

        boolean enabledInPrefs = mPrefs.getBoolean(USER_ENABLED_BIOMETRICS, false);
        BiometricManager biometricManager = BiometricManager.from(mContext);
        boolean canAuthenticate = (biometricManager.canAuthenticate(ALLOWED_AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS);
        String storedPinHash = mPrefs.getString("inet_pin_hash", null);
        String storedFullHash = mPrefs.getString("inet_full_hash", null);
        String storedDeeplinkDate = mPrefs.getString("inet_deeplink_date", null);

        return Boolean.parseBoolean(getString(R.string.biometrics_allowed))
                && canAuthenticate
                && enabledInPrefs
                && (storedPinHash != null || (storedFullHash != null && storedDeeplinkDate != null));
    }

    /**
     * Refreshes three controls from the preferences. The enrolment-prompt setting shows only while
     * not enrolled, the disable button only while enrolled, and the fingerprint button with its
     * text watcher only when biometricsFullyEnabled's conditions hold.
     */
    private void updateBiometricsUI() {

        boolean enabledInPrefs = mPrefs.getBoolean(USER_ENABLED_BIOMETRICS, false);
        BiometricManager biometricManager = BiometricManager.from(mContext);
        boolean canAuthenticate = (biometricManager.canAuthenticate(ALLOWED_AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS);
        String storedPinHash = mPrefs.getString("inet_pin_hash", null);
        String storedFullHash = mPrefs.getString("inet_full_hash", null);
        String storedDeeplinkDate = mPrefs.getString("inet_deeplink_date", null);
        boolean userDisabledPrompt = mPrefs.getBoolean(USER_DISABLED_BIOMETRIC_PROMPT, false);

        boolean promptEnabled = Boolean.parseBoolean(getString(R.string.biometrics_allowed))
                && canAuthenticate
                && !enabledInPrefs;

        mCheckShowBiometricPrompt.setChecked(!userDisabledPrompt);

        mBiometricPromptSettings.setVisibility(promptEnabled ? View.VISIBLE : View.GONE);

        mDisableBiometricsButton.setVisibility((Boolean.parseBoolean(getString(R.string.biometrics_allowed))
            && canAuthenticate
            && enabledInPrefs) ? View.VISIBLE : View.GONE
        );


        // Same test as biometricsFullyEnabled.
        if (Boolean.parseBoolean(getString(R.string.biometrics_allowed))
            && canAuthenticate
            && enabledInPrefs
            && (storedPinHash != null || (storedFullHash != null && storedDeeplinkDate != null))) {

            mFingerprintButton.setVisibility(View.VISIBLE);
            // From here the watcher hides the button whenever the typed reference stops matching
            // the stored one.
            vReference.addTextChangedListener(mReferenceBiometricTextWatcher);
            mFingerprintButton.setOnClickListener(mFingerprintClickListener);
        } else {

            mFingerprintButton.setVisibility(View.GONE);
            vReference.removeTextChangedListener(mReferenceBiometricTextWatcher);
            // Clearing the listener stops a hidden or stale button from opening the prompt.
            mFingerprintButton.setOnClickListener(null);
        }
    }

    /**
     * Shows the terms before a new claim ref's first login continues. Accept runs the next stage;
     * Decline only closes the dialog. Nothing is recorded or stored then, so the same reference
     * gets the terms again on its next login.
     */
    private void showTermsDialog(Runnable postTermsStageRunnable) {

        final Dialog dialogTerms = new Dialog(mContext, R.style.AppThemeFloating);
        dialogTerms.setContentView(R.layout.dialog_yesno);
        RelativeLayout vLayout = dialogTerms.findViewById(R.id.dialogLayout);
        TextView vTitle = dialogTerms.findViewById(R.id.txtDialogTitle);
        TextView vInfo1 = dialogTerms.findViewById(R.id.txtDialogInfo);
        TextView vYes = dialogTerms.findViewById(R.id.txtDialogYes);
        TextView vNo = dialogTerms.findViewById(R.id.txtDialogNo);
        vTitle.setText("Terms & Conditions");
        vInfo1.setText(R.string.termsandconditions);

        vTitle.setTextColor(mThemePack.mTextColourLight);
        vInfo1.setTextColor(mThemePack.mTextColourLight);
        vYes.setTextColor(mThemePack.mTextColourLight);
        vNo.setTextColor(mThemePack.mTextColourLight);

        vTitle.setBackgroundColor(mThemePack.mThemeColour);
        vYes.setBackgroundColor(mThemePack.mThemeColour);
        vNo.setBackgroundColor(mThemePack.mThemeColour);

        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);
        vInfo1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        vYes.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);
        vNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);
        vYes.setText("Accept");
        vNo.setText("Decline");

        vTitle.setTypeface(mThemePack.mTypeFace);
        vInfo1.setTypeface(mThemePack.mTypeFace);
        vYes.setTypeface(mThemePack.mTypeFace);
        vNo.setTypeface(mThemePack.mTypeFace);
        vLayout.setPadding(
                mThemePack.mElementMargin,
                mThemePack.mElementMargin,
                mThemePack.mElementMargin,
                mThemePack.mElementMargin
        );

        vYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.setScaleX(0.7f);
                v.setScaleY(0.7f);
                v.animate()
                        .scaleX(1)
                        .scaleXBy(0.3f)
                        .scaleY(1)
                        .scaleYBy(0.3f)
                        .setDuration(520)
                        .setStartDelay(380)
                        .setInterpolator(new BounceInterpolator())
                        .start();
                dialogTerms.dismiss();
                postTermsStageRunnable.run();
            }
        });

        vNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.setScaleX(0.7f);
                v.setScaleY(0.7f);
                v.animate()
                        .scaleX(1)
                        .scaleXBy(0.3f)
                        .scaleY(1)
                        .scaleYBy(0.3f)
                        .setDuration(520)
                        .setStartDelay(380)
                        .setInterpolator(new BounceInterpolator())
                        .start();
                dialogTerms.dismiss();
            }
        });

        dialogTerms.show();
    }

    //Disable sliding out
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity is reported as handled.
        return true;
    }

    /**
     * Back finishes the activity. Other keys return false without calling the superclass, so the
     * activity's default key handling does not run for them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //Similar to onBackPressed()
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return false;
    }
}
