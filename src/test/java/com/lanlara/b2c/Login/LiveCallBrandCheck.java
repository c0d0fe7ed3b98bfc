/*
 * Robolectric tests for one brand build that drive the login screen through LoginScreen against
 * the B2C stub server on port 80. A claim login must start the call activity with the claim's call
 * details in its extras and open camera 1. A login whose answer has no call details must start no
 * screen. With location providers off, the screen must ask to open location settings and close
 * when that is declined.
 */
package com.lanlara.b2c.Login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.lanlara.b2c.B2CStandIn;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC;
import com.lanlara.b2c.SDK.WebRTC.CallScreen;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Run in a brand build of the live-call list: mvn test -Dapp.id=com.lanlara.b2c.brownsword -Dtest='*BrandCheck'. */
@RunWith(RobolectricTestRunner.class)
public class LiveCallBrandCheck {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Pins the build: in any other package every test fails here instead of testing the wrong
        // brand.
        assertEquals("com.lanlara.b2c.brownsword", mContext.getPackageName());
        // Starts the stub server only if port 80 is free, and it then lives until the JVM exits.
        B2CStandIn.ensureOnPort80();
        CallScreen.cameras();
        // Robolectric reports biometrics as available by default; every test here runs with them
        // unavailable.
        LoginScreen.biometrics(false);
    }

    private LoginScreen login() {
        // The shared login path: grant permissions, set the server to localhost with Secure off,
        // log in as CLM1001 with PIN 1234, and accept the terms.
        return LoginScreen.open().grantPermissions().server("localhost", false).login("CLM1001", "1234").answerTerms(true);
    }

    @Test
    public void loginOpensTheCallScreenWithTheCallDetailsOnTheForwardCamera() {
        Intent call = login().waitForScreen(Activity_WebRTC.class);
        // Each extra is checked against the call details the stub server is expected to give for
        // claim CLM1001.
        assertEquals("CLM1001", call.getStringExtra("yrf_2w_cr"));
        assertEquals("jdoe", call.getStringExtra("yrf_2w_un"));
        assertEquals("s3cret-1001", call.getStringExtra("yrf_2w_pw"));
        assertEquals("call.lanlara.example", call.getStringExtra("yrf_2w_hs"));
        assertEquals("wss://localhost:10000", call.getStringExtra("yrf_2w_hss"));
        assertEquals("stun:stun.lanlara.example:3478", call.getStringExtra("yrf_2w_ts"));
        assertEquals("Mrs J Doe", call.getStringExtra("yrf_2w_au"));

        CallScreen.open(call);
        // Opening the call screen with that intent must open camera id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aLoginThatGivesNoCallDetailsOpensNoCall() throws Exception {
        // A one-off server on port 18083 that answers every path with a Successful status and an
        // auth code but no call fields.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18083), 0);
        server.createContext("/", exchange -> {
            byte[] answer = "{\"ServiceResult\":{\"Status\":\"Successful\",\"AuthCode\":\"a1\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            LoginScreen screen = LoginScreen.open().grantPermissions().server("localhost:18083", false)
                    .login("CLM1003", "1111").answerTerms(true);
            // null means the screen started nothing that names a component.
            assertNull(screen.nextScreen());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void locationServicesOffAskToOpenTheirSettings() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, location services look disabled to the app.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LoginScreen screen = login();
        // The dialog may appear only after answers arrive, so the looper runs until it shows.
        LoginScreen.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enable location services to proceed",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Open Location Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(screen.nextScreen());
        // Declining must finish the login activity; idle first runs the work the click posted.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LoginScreen.idle();
        assertTrue(screen.activity.isFinishing());
    }
}
