/*
 * Each hop builds the activity for the current intent with Robolectric, lets the main looper run
 * for a while through waitFor, then asks nextAppScreen for the next screen of this app, for at
 * most four hops. The last activity's root view is drawn into a bitmap of its laid out size, and
 * printTexts walks the same view tree, then the latest dialog if it still shows. The system
 * properties link, wait and png steer the run.
 */
package com.lanlara.b2c;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a launcher does (or opens -Dlink=URL as a VIEW link),
 * follows the activities it starts, writes the last screen to -Dpng (target/screen.png) and
 * prints the texts shown. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // With no link property the launcher intent is used; a link becomes a browsable VIEW
        // intent limited to this app's package.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // At most four activities are built; the loop stops sooner when nextAppScreen finds no
        // further screen of this app.
        for (int hop = 0; intent != null && hop < 4; hop++) {
            if (intent.getComponent() == null) {
                // A VIEW intent has no component yet, so the package manager picks the activity;
                // the package set above keeps that choice inside this app.
                intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
            }
            // asSubclass throws ClassCastException if the resolved class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Started " + type.getSimpleName());
            // The wait property is in seconds and defaults to 4.
            waitFor(Duration.ofSeconds(Long.getLong("wait", 4)));
            intent = nextAppScreen(activity);
        }
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png + "; texts shown:");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is printed, and only while it still shows.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog shown:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The next screen of this app the activity started, passing over others (the permission request). */
    private static Intent nextAppScreen(Activity activity) {
        Intent next;
        // Started intents are taken in order; those that resolve to no activity or to another
        // package are dropped, and the first one of this app is returned.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                next.setComponent(next.resolveActivity(activity.getPackageManager()));
            }
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                return next;
            }
        }
        return null;
    }

    /** Runs the main looper for the given time, so animations end and answers arrive. */
    private static void waitFor(Duration duration) throws InterruptedException {
        // Each round moves the looper clock on by 100 ms and sleeps 50 ms of real time, so the
        // default 4 s runs about 80 rounds, which is around 8 s of looper time, and less when
        // idling takes long.
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls through to its content description, which is printed in
        // brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
