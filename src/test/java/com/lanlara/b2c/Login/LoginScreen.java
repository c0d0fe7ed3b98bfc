/*
 * Test driver for the login activity under Robolectric. Each step finds a view by id, acts on it
 * as a user would, then runs the main looper so the activity's reaction has happened before the
 * next step; steps return this so tests can chain them. Work done off the main thread, such as
 * network answers, shows up only as tasks posted to the main looper. So waitUntil keeps advancing
 * the looper and sleeping until a condition holds. nextScreen and waitForScreen read the
 * activities the screen started from Robolectric's record of them.
 */
package com.lanlara.b2c.Login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlara.b2c.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the login screen as a user does: grants, types, ticks and presses. */
public final class LoginScreen {

    /**
     * The same list is granted to the app and reported back to the activity as granted.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};

    final ActivityController<Activity_Avatar_Login> controller;
    public final Activity_Avatar_Login activity;

    private LoginScreen(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before any test
        // touches it.
        controller = Robolectric.buildActivity(Activity_Avatar_Login.class, intent).setup();
        activity = controller.get();
    }

    /** Whether the device can authenticate with biometrics (Robolectric's default is yes). */
    public static void biometrics(boolean available) {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(BiometricManager.class))).setCanAuthenticate(available);
    }

    public static LoginScreen open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), Activity_Avatar_Login.class));
    }

    public static LoginScreen open(Intent intent) {
        LoginScreen screen = new LoginScreen(intent);
        // Runs the tasks queued during start-up so the first screen is ready.
        idle();
        return screen;
    }

    /** The user grants what the screen asked for. */
    public LoginScreen grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = new int[PERMISSIONS.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Hands the activity a result as though the system dialog had returned everything granted,
        // under request code 124.
        activity.onRequestPermissionsResult(124, PERMISSIONS, granted);
        return this;
    }

    public Dialog openSettings() {
        ((ViewGroup) activity.findViewById(R.id.advancedSettingButton_Frame)).getChildAt(0).performClick();
        idle();
        // Returns the newest dialog Robolectric has seen, which after the click is the settings
        // dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the server address in the settings and sets Secure, then closes them. */
    public LoginScreen server(String address, boolean secure) {
        Dialog settings = openSettings();
        ((EditText) settings.findViewById(R.id.serverAddress)).setText(address);
        ((CheckBox) settings.findViewById(R.id.checkSecure)).setChecked(secure);
        ((ViewGroup) settings.findViewById(R.id.closeButton_Frame)).getChildAt(0).performClick();
        idle();
        return this;
    }

    public LoginScreen login(String reference, String pin) {
        ((EditText) activity.findViewById(R.id.etxReference)).setText(reference);
        ((EditText) activity.findViewById(R.id.etxClaimPin)).setText(pin);
        // The login button sits two levels down inside its frame, so the click goes to the first
        // child of the frame's first child.
        View frame = ((ViewGroup) activity.findViewById(R.id.btnLoginFrame)).getChildAt(0);
        ((ViewGroup) frame).getChildAt(0).performClick();
        idle();
        return this;
    }

    /** Waits for the terms dialog, then presses Accept (true) or Decline. */
    public LoginScreen answerTerms(boolean accept) {
        // Waits for a showing dialog that has a Yes view, since another dialog may be the latest
        // at first.
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.txtDialogYes) != null;
        });
        Dialog terms = ShadowDialog.getLatestDialog();
        // Fails at once if the dialog found is not the terms dialog.
        assertTrue(((TextView) terms.findViewById(R.id.txtDialogTitle)).getText().toString().contains("Terms"));
        terms.findViewById(accept ? R.id.txtDialogYes : R.id.txtDialogNo).performClick();
        idle();
        return this;
    }

    /** The next screen of the app this one started (passing over the permission request), or null. */
    public Intent nextScreen() {
        Intent next;
        // Each call removes intents from Robolectric's queue. Intents with no component, such as
        // the permission request, are dropped, and the first one with a component is returned, so
        // a later call sees only later starts.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    /** Waits until the screen has started the given activity; returns its intent. */
    public Intent waitForScreen(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent next = nextScreen();
            // Intents for other activities are consumed and lost while waiting, so a test cannot
            // read them afterwards.
            if (next != null && next.getComponent().getClassName().equals(type.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static void waitForToast(String text) {
        try {
            // Putting text first makes a null latest toast count as no match instead of throwing.
            waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            // Replaces the bare timeout with the expected text and the text of the toast last
            // shown.
            throw new AssertionError("Toast \"" + text + "\" not shown; last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    public static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers from the stand-in arrive there). */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 s of real time, checked once per pass.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Each pass moves the looper's clock 50 ms and runs delayed tasks that fall due. It
            // then sleeps 20 ms of real time so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt during the sleep turns into a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
