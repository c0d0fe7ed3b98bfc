/*
 * Tests the call screen's camera, flash, flip and pause handling, its questionnaire sync and auto
 * logout, and how it shows and sends location and network changes. Helpers read CameraPreview's
 * private mCamera by reflection, sample a button's drawn colour, and fake connectivity changes
 * with a system broadcast. Most tests open screens through CallScreen, and tearDown calls closeAll
 * so none stays alive into the next test.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlara.b2c.B2CStandIn;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.Activity_Avatar_Login;
import com.lanlara.b2c.Login.LoginScreen;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.CameraPreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallScreenTest {

    @After
    public void tearDown() {
        CallScreen.closeAll();
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    static Camera camera(CallScreen screen) throws Exception {
        return camera(screen.activity);
    }

    static Camera camera(Activity_WebRTC screen) throws Exception {
        // The first child of videoLayout must be the CameraPreview; its private mCamera is read by
        // reflection, so renaming that field makes these helpers throw NoSuchFieldException.
        CameraPreview preview = (CameraPreview) ((ViewGroup) screen.findViewById(R.id.videoLayout)).getChildAt(0);
        Field field = CameraPreview.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(preview);
    }

    /** The colour a button shows, left of its word. */
    static int colourOf(View button) {
        // Bitmap.createBitmap throws for a zero width or height, so the button must already be
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        // The sample point is a sixth of the width in and halfway down; a 600 by 120 button is
        // read at 100, 60.
        return bitmap.getPixel(button.getWidth() / 6, button.getHeight() / 2);
    }

    static View holderButton(CallScreen screen, int holder) {
        // Each holder wraps its button as its first child.
        return ((ViewGroup) screen.activity.findViewById(holder)).getChildAt(0);
    }

    /** The network goes away or comes back, as the system announces it. */
    static void network(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a Wi-Fi network as active in the given state, then broadcasts CONNECTIVITY_ACTION
        // so registered receivers re-read it.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void opensWithTheClaimOnTopAndTheBackCameraPreviewing() throws Exception {
        // Only create() runs here, so the camera opened in onCreate can be caught before start and
        // resume.
        ActivityController<Activity_WebRTC> controller = Robolectric.buildActivity(Activity_WebRTC.class,
                CallScreen.loginAndLaunch()).create();
        Camera created = camera(controller.get());
        controller.start().resume();
        LoginScreen.idle();
        Activity_WebRTC screen = controller.get();
        assertEquals("Case: CLM1001", ((TextView) screen.findViewById(R.id.top_label)).getText().toString());
        // Camera 0 is the back one registered by CallScreen.cameras.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(screen)).isPreviewing());
        // The preview of onCreate gives its camera up to the one of onResume.
        assertTrue(shadowOf(created).isReleased());
        // This activity was built directly and is not in CallScreen's list, so closeAll would not
        // stop it.
        controller.pause().stop();
    }

    @Test
    public void missingDetailsCloseTheScreen() {
        // With only the claim extra the other details are missing, and the activity must finish
        // during create.
        Activity_WebRTC screen = Robolectric.buildActivity(Activity_WebRTC.class,
                new Intent(mContext, Activity_WebRTC.class).putExtra("yrf_2w_cr", "CLM1001")).create().get();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void flashFlipAndPauseDriveTheCamera() throws Exception {
        CallScreen screen = CallScreen.open();
        View flash = holderButton(screen, R.id.flashHolder);
        ((ShadowCamera.ShadowParameters) Shadow.extract(camera(screen).getParameters()))
                .setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        int off = colourOf(flash);
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(screen).getParameters().getFlashMode());
        // Torch on must change the sampled colour, and off must bring back the colour read before.
        assertEquals(0xFFFFD600, colourOf(flash));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(screen).getParameters().getFlashMode());
        assertEquals(off, colourOf(flash));

        Camera back = camera(screen);
        // Flipping opens camera 1 and releases the back camera.
        holderButton(screen, R.id.flipHolder).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());

        Camera front = camera(screen);
        // Pausing releases the camera, and resuming opens one again with the front camera still
        // chosen.
        screen.controller.pause();
        assertTrue(shadowOf(front).isReleased());
        screen.controller.resume();
        assertTrue(shadowOf(camera(screen)).isPreviewing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void questionnaireIsSyncedWhenTheClaimHasNone() throws Exception {
        CallScreen.open();
        Db_Connector db = new Db_Connector(mContext);
        db.open();
        // Polls until a questionnaire row for the claim is stored, closing each cursor it opens.
        LoginScreen.waitUntil(() -> {
            Cursor quest = db.getQuest("CLM1001");
            boolean stored = quest.moveToFirst();
            quest.close();
            return stored;
        });
        // The synced questionnaire must give three PersonalDetails elements under parent id 3.
        Cursor details = db.getQuest_ElementsForSectionWithParentId("PersonalDetails", "CLM1001", 3);
        assertEquals(3, details.getCount());
        details.close();
    }

    @Test
    public void questionnaireErrorLogsOut() throws Exception {
        Intent call = CallScreen.loginAndLaunch();
        Db_Connector db = new Db_Connector(mContext);
        db.open();
        // The auth code is overwritten after login and before the call opens, so the questionnaire
        // request is refused.
        db.saveAuth("CLM1001", "no-longer-valid");
        CallScreen screen = CallScreen.open(call);
        LoginScreen.waitForToast("(Auto Logout) Invalid claim or auth code");
        // The logout starts the login screen with the returning-from-app extra and finishes the
        // call screen.
        Intent login = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Activity_Avatar_Login.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(Activity_Avatar_Login.EXTRA_RETURNING_FROM_APP, false));
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void questionnaireWithoutAuthCodeLeavesNoSpinner() {
        Intent call = new Intent(mContext, Activity_WebRTC.class);
        // Every detail extra, auth code included, is set to the same value.
        for (String detail : new String[]{"cr", "un", "pw", "hs", "hss", "ts", "au"}) {
            call.putExtra("yrf_2w_" + detail, "CLM1009");
        }
        CallScreen.open(call);
        // The latest dialog must be closed, not left spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void locationFixesAreShownAndSent() throws Exception {
        CallScreen screen = CallScreen.open();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.4321);
        fix.setLongitude(-0.1234);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        LoginScreen.idle();
        // An accuracy of 5f is shown as "± 5.0 metres".
        assertEquals("GPS: \u00B1 5.0 metres", ((TextView) screen.activity.findViewById(R.id.locationTextView)).getText().toString());
        LoginScreen.waitUntil(() -> {
            try {
                return B2CStandIn.records(80, "CLM1001").contains("51.4321");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void networkLossAndReturnAreShown() throws Exception {
        CallScreen.open();
        // Loss and return each produce their own toast, and each is awaited before the next
        // change.
        network(false);
        LoginScreen.waitForToast("Internet Connection Lost");
        network(true);
        LoginScreen.waitForToast("Internet Connected");
    }
}
