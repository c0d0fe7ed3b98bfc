package com.lanlara.b2c.Login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.B2CStandIn;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.deeplink.DeepLinkActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context mContext;
    /**
     * Opened on the same application context as the app, so assertions see the keys the app
     * writes, such as inet_server_addr and inet_pin_hash.
     */
    private SecurePreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        B2CStandIn.ensureOnPort80();
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = new SecurePreferences(mContext);
        // Biometrics start off; tests that need a prompt call biometrics(true) before
        // LoginScreen.open so the screen sees it from the start.
        LoginScreen.biometrics(false);
    }

    /** Logs CLM1001 in on a new device, accepting the terms. */
    private LoginScreen firstLogin(String address) {
        LoginScreen screen = LoginScreen.open().grantPermissions().server(address, false);
        screen.login("CLM1001", "1234").answerTerms(true);
        screen.waitForScreen(Activity_B2C.class);
        return screen;
    }

    @Test
    public void settingsSwitchProtocolAndKeepAddressAndPrompt() {
        LoginScreen.biometrics(true);
        LoginScreen screen = LoginScreen.open().grantPermissions();
        Dialog settings = screen.openSettings();
        assertTrue(settings.isShowing());
        TextView protocol = settings.findViewById(R.id.serverProtocol);
        // The protocol label defaults to https and follows the secure checkbox at once, while the
        // dialog is still open.
        assertEquals("https", protocol.getText().toString());
        ((CheckBox) settings.findViewById(R.id.checkSecure)).setChecked(false);
        assertEquals("http", protocol.getText().toString());
        ((CheckBox) settings.findViewById(R.id.checkShowBiometricPrompt)).setChecked(false);
        ((EditText) settings.findViewById(R.id.serverAddress)).setText("localhost");
        settings.dismiss();

        screen.login("CLM1001", "1234").answerTerms(true);
        screen.waitForScreen(Activity_B2C.class);
        assertEquals("http://localhost", mPrefs.getString("inet_server_addr", null));

        // A fresh screen must show the host without its protocol and the prompt box still
        // unchecked, proving the settings outlive the activity.
        Dialog again = LoginScreen.open().openSettings();
        assertEquals("localhost", ((EditText) again.findViewById(R.id.serverAddress)).getText().toString());
        assertEquals("http", ((TextView) again.findViewById(R.id.serverProtocol)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.checkShowBiometricPrompt)).isChecked());
    }

    @Test
    public void newClaimAcceptsTermsDeclinesBiometricsAndOpensMainApp() {
        LoginScreen.biometrics(true);
        LoginScreen screen = LoginScreen.open().grantPermissions().server("localhost", false);
        // Declining the terms must leave the user on the login screen with nothing launched.
        screen.login("CLM1001", "1234").answerTerms(false);
        assertNull(screen.nextScreen());

        screen.login("CLM1001", "1234").answerTerms(true);
        // The biometric offer appears only after the terms are accepted; waitUntil polls until the
        // prompt exists.
        LoginScreen.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals("Do not ask again", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText().toString());
        // Error 13 is BiometricPrompt's code for the negative button; the app must record this as
        // the user disabling the prompt and still open the main app.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Do not ask again");
        screen.waitForScreen(Activity_B2C.class);
        assertTrue(mPrefs.getBoolean(Activity_Avatar_Login.USER_DISABLED_BIOMETRIC_PROMPT, false));

        Db_Connector db = new Db_Connector(mContext);
        db.open();
        Cursor login = db.getCurrentLogin();
        assertTrue(login.moveToFirst());
        assertEquals("CLM1001", login.getString(login.getColumnIndexOrThrow("claim_ref")));
        Cursor service = db.getServiceData("CLM1001");
        assertTrue(service.moveToFirst());
        assertEquals("jdoe", service.getString(service.getColumnIndexOrThrow("sdk_username")));
        assertEquals("jdoe", mPrefs.getString("inet_user", null));
        // Only the SHA-1 hash of the PIN is kept in preferences, never the PIN itself.
        assertEquals(Sha1Hash.sha1Hash("1234"), mPrefs.getString("inet_pin_hash", null));

        // The main app's content root has a first child holding the claim line at index 0 and the
        // claimant's name at index 1.
        ViewGroup main = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(Activity_B2C.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Claim: CLM1001", ((TextView) main.getChildAt(0)).getText().toString());
        assertEquals("Mrs Jane Doe", ((TextView) main.getChildAt(1)).getText().toString());

        // The same claim again: no terms this time.
        LoginScreen.open().grantPermissions().login("CLM1001", "1234").waitForScreen(Activity_B2C.class);
    }

    @Test
    public void emptyFieldsDoNothingAndEmptyAddressIsReported() {
        LoginScreen screen = LoginScreen.open().grantPermissions().server("localhost", false);
        // An empty reference or an empty PIN makes the button do nothing: no toast and no next
        // screen.
        screen.login("", "1234");
        screen.login("CLM1001", "");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(screen.nextScreen());

        // With both fields filled, an empty server address is the case that gets reported.
        screen.server("", false).login("CLM1001", "1234");
        assertEquals("Please enter server address.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPinIsRefusedAndClearsStoredHashesThatNoLongerWork() throws Exception {
        File claims = folder.newFile("claims.tsv");
        Files.writeString(claims.toPath(), "CLM1001\t1234\tMrs\tJane\tDoe\tjdoe\tpw\tcall\tstun\n");
        B2CStandIn server = B2CStandIn.start(18081, claims);
        try {
            firstLogin("localhost:18081");

            LoginScreen.open().grantPermissions().login("CLM1001", "9999");
            LoginScreen.waitForToast("Wrong claim or PIN please try again");
            // A refused PIN leaves the hash of the last good PIN in place.
            assertEquals(Sha1Hash.sha1Hash("1234"), mPrefs.getString("inet_pin_hash", null));

            // The PIN changed on the server: the stored hash no longer logs in, so it is cleared.
            server.stop();
            // The server is stopped before the file is rewritten and started again on the same
            // port, so from here on only 5555 is accepted.
            Files.writeString(claims.toPath(), "CLM1001\t5555\tMrs\tJane\tDoe\tjdoe\tpw\tcall\tstun\n");
            server = B2CStandIn.start(18081, claims);
            // Without this reset, waitForToast could match the toast left by the first refusal.
            ShadowToast.reset();
            LoginScreen.open().grantPermissions().login("CLM1001", "1234");
            LoginScreen.waitForToast("Wrong claim or PIN please try again");
            // This time the PIN that matches the stored hash is refused online, so the hash is
            // cleared.
            assertNull(mPrefs.getString("inet_pin_hash", null));
        } finally {
            // server was reassigned, so this stops whichever instance is current.
            server.stop();
        }
    }

    @Test
    public void unreachableServerLetsAKnownClaimInOffline() throws Exception {
        B2CStandIn server = B2CStandIn.start(18082, new File("stubs/b2c/claims.tsv"));
        try {
            firstLogin("localhost:18082");
        } finally {
            server.stop();
        }

        // With the server unreachable, the claim that already logged in here with this PIN gets in
        // offline.
        LoginScreen.open().grantPermissions().login("CLM1001", "1234").waitForScreen(Activity_B2C.class);

        // A claim never logged in on this device has nothing stored to check, so it is refused
        // with a connection message and nothing opens.
        LoginScreen other = LoginScreen.open().grantPermissions().login("CLM1002", "4321");
        LoginScreen.waitForToast("Check connection");
        assertNull(other.nextScreen());
    }

    @Test
    public void biometricLoginOnceEnabledUntilDisabled() {
        LoginScreen.biometrics(true);
        LoginScreen screen = LoginScreen.open().grantPermissions().server("localhost", false);
        screen.login("CLM1001", "1234").answerTerms(true);
        LoginScreen.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A finger not recognised leaves the prompt up for another try, and launches nothing.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        // Idling the main looper lets the failure toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(mContext.getString(R.string.biometric_auth_fail), ShadowToast.getTextOfLatestToast());
        assertNull(screen.nextScreen());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        screen.waitForScreen(Activity_B2C.class);
        // After the success launch has been taken by waitForScreen, more idling must start nothing
        // else, so only one main screen is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(screen.nextScreen());
        assertTrue(mPrefs.getBoolean(Activity_Avatar_Login.USER_ENABLED_BIOMETRICS, false));

        // Opening the app again prompts at once; success logs in with the stored hash.
        ShadowBiometricPrompt.reset();
        LoginScreen again = LoginScreen.open().grantPermissions();
        View fingerprint = again.activity.findViewById(R.id.btnBiometric);
        assertEquals(View.VISIBLE, fingerprint.getVisibility());
        ((EditText) again.activity.findViewById(R.id.etxReference)).setText("CLM9");
        assertEquals(View.GONE, fingerprint.getVisibility());
        ((EditText) again.activity.findViewById(R.id.etxReference)).setText("CLM1001");
        assertEquals(View.VISIBLE, fingerprint.getVisibility());
        LoginScreen.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        again.waitForScreen(Activity_B2C.class);

        // Returning from the app: no prompt; the settings turn biometric login off.
        ShadowBiometricPrompt.reset();
        // The returning-from-app extra must stop the automatic prompt that a plain open shows.
        LoginScreen back = LoginScreen.open(new Intent(mContext, Activity_Avatar_Login.class)
                .putExtra(Activity_Avatar_Login.EXTRA_RETURNING_FROM_APP, true));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        // Turning biometric login off itself asks for a biometric confirmation, which is answered
        // below.
        back.openSettings().findViewById(R.id.disableBiometricsButton).performClick();
        LoginScreen.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        LoginScreen.idle();
        // The default here is true, so reading false proves the app wrote the flag off.
        assertFalse(mPrefs.getBoolean(Activity_Avatar_Login.USER_ENABLED_BIOMETRICS, true));
        assertEquals(View.GONE, back.activity.findViewById(R.id.btnBiometric).getVisibility());
    }

    @Test
    public void deepLinkLogsInWithoutTyping() {
        String date = "20261215120000";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sandbox.server.example/login?c=CLM1002&h="
                + B2CStandIn.fullHash(date, "4321") + "&d=" + date)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route this host's login link to DeepLinkActivity, while a link to an
        // unrelated host resolves to no activity.
        assertEquals(DeepLinkActivity.class.getName(), link.resolveActivity(mContext.getPackageManager()).getClassName());
        assertNull(new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example.org/today"))
                .addCategory(Intent.CATEGORY_BROWSABLE).resolveActivity(mContext.getPackageManager()));
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        // DeepLinkActivity hands the link on to the login screen and finishes itself.
        Intent login = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(Activity_Avatar_Login.class.getName(), login.getComponent().getClassName());
        assertTrue(deepLink.isFinishing());

        // Permissions are granted up front because this open goes through the link's intent and
        // grantPermissions is not called.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LoginScreen.PERMISSIONS);
        LoginScreen screen = LoginScreen.open(login);
        // No login call is made: only the terms are answered, so the link alone supplies claim and
        // PIN.
        screen.answerTerms(true).waitForScreen(Activity_B2C.class);
        // The server address is taken from the link's scheme and host, and the link's date is
        // stored as well.
        assertEquals("http://sandbox.server.example", mPrefs.getString("inet_server_addr", null));
        assertEquals(date, mPrefs.getString("inet_deeplink_date", null));

        // A link without its date opens the login screen, which waits for the PIN.
        DeepLinkActivity undated = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://sandbox.server.example/login?c=CLM1002&h=" + B2CStandIn.fullHash(date, "4321")))).setup().get();
        // Even an undated link is forwarded and the relay finishes, but the login screen then
        // opens nothing.
        assertTrue(undated.isFinishing());
        assertNull(LoginScreen.open(shadowOf(undated).getNextStartedActivity()).nextScreen());
    }
}
