/*
 * Test helper that opens Activity_WebRTC the way the app does after login, keeping every screen it
 * opens in a static list. loginAndLaunch registers two cameras, logs CLM1001 in through
 * LoginScreen, reads the claim's service data from Db_Connector and calls Activity_WebRTC.launch,
 * returning the intent that launch starts. open builds the activity from such an intent, and
 * closeAll must run after each test to stop the screens and empty the list.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.B2CStandIn;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.LoginScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/** Opens the call screen as the app does after a login: Activity_WebRTC.launch with the stored details. */
public final class CallScreen {

    public final ActivityController<Activity_WebRTC> controller;
    public final Activity_WebRTC activity;

    /**
     * Shared by all tests in the process; only closeAll empties it.
     */
    private static final List<CallScreen> sOpen = new ArrayList<>();

    private CallScreen(Intent intent) {
        // setup() takes the activity to resumed, and the idle afterwards lets work it posted run
        // before the test looks.
        controller = Robolectric.buildActivity(Activity_WebRTC.class, intent).setup();
        activity = controller.get();
        sOpen.add(this);
        LoginScreen.idle();
    }

    /** A device with a back (0) and a front (1) camera. */
    public static void cameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Leaves every call screen a test opened, so no session of it lives on into the next test. */
    public static void closeAll() {
        for (CallScreen screen : sOpen) {
            // Waits for any reconnect to end first; screens already finishing are left alone, the
            // rest are paused and stopped.
            LoginScreen.waitUntil(() -> !screen.activity.mIsReconnecting);
            if (!screen.activity.isFinishing()) {
                screen.controller.pause().stop();
            }
        }
        sOpen.clear();
    }

    public static CallScreen open() throws Exception {
        return new CallScreen(loginAndLaunch());
    }

    public static CallScreen open(Intent intent) {
        return new CallScreen(intent);
    }

    public static Intent loginAndLaunch() throws Exception {
        B2CStandIn.ensureOnPort80();
        return loginAndLaunch("localhost");
    }

    /** Logs CLM1001 in against the B2C stand-in at the address, then launches the call screen with its details. */
    public static Intent loginAndLaunch(String address) {
        cameras();
        LoginScreen.biometrics(false);
        LoginScreen login = LoginScreen.open().grantPermissions().server(address, false);
        login.login("CLM1001", "1234").answerTerms(true).waitForScreen(Activity_B2C.class);

        // Seven details in launch order: claim, username, password, server, a fixed websocket
        // address, STUN server and the display name.
        String[] details = new String[7];
        Db_Connector db = new Db_Connector(RuntimeEnvironment.getApplication());
        db.open();
        Cursor service = db.getServiceData("CLM1001");
        service.moveToFirst();
        details[0] = "CLM1001";
        details[1] = service.getString(service.getColumnIndexOrThrow("sdk_username"));
        details[2] = service.getString(service.getColumnIndexOrThrow("sdk_password"));
        details[3] = service.getString(service.getColumnIndexOrThrow("server"));
        details[4] = "wss://localhost:10000";
        details[5] = service.getString(service.getColumnIndexOrThrow("stun_server"));
        details[6] = "Mrs J Doe";
        service.close();
        Activity_WebRTC.launch(login.activity, null, details);
        // waitForScreen returns the intent started for Activity_WebRTC, which open or a test can
        // then build.
        return login.waitForScreen(Activity_WebRTC.class);
    }
}
