/*
 * Robolectric tests of what follows a call with a photo bookmark. endCallWithBookmark presses the
 * bookmark, stops the call and picks out the intent for Activity_Quest_Uploader, which the test
 * then builds itself. mediaToUpload counts the rows still pending for claim CLM1001 in the local
 * database, and each test checks that count before and after the uploader runs. The success test
 * also reads the records B2CStandIn kept, and the failure test runs against its own server on port
 * 18083.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.lanlara.b2c.B2CStandIn;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.Activity_Quest_Uploader;
import com.lanlara.b2c.Login.LoginScreen;
import com.lanlara.b2c.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    @After
    public void tearDown() {
        CallScreen.closeAll();
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** A call with a photo bookmark, ended with Stop; returns the uploader the call screen starts. */
    static Intent endCallWithBookmark(CallScreen screen) {
        screen.activity.findViewById(R.id.bookmarkButton).performClick();
        // Lets queued main looper work run, so the bookmark is handled before Stop is pressed.
        LoginScreen.idle();
        CallScreenTest.holderButton(screen, R.id.startHolder).performClick();
        Intent next;
        // Takes the started activities in order and skips any that is not the uploader; running
        // out of them ends in the AssertionError.
        while ((next = shadowOf(screen.activity).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(Activity_Quest_Uploader.class.getName())) {
                return next;
            }
        }
        throw new AssertionError("The uploader did not start");
    }

    int mediaToUpload() {
        // Makes a new connector on each call; the cursor is closed once it has been counted.
        Db_Connector db = new Db_Connector(mContext);
        db.open();
        Cursor media = db.getMediaToUpload("CLM1001");
        int count = media.getCount();
        media.close();
        return count;
    }

    @Test
    public void endingACallWithBookmarksSendsAnswersPhotosAndVideo() throws Exception {
        CallScreen screen = BookmarkTest.call(true);
        Intent upload = endCallWithBookmark(screen);
        // Two rows are pending before the upload, and none are left once the uploader reports
        // completion and finishes.
        assertEquals(2, mediaToUpload());
        Activity_Quest_Uploader uploader = Robolectric.buildActivity(Activity_Quest_Uploader.class, upload).setup().get();
        LoginScreen.waitForToast("Questionnaire Submission Complete.");
        assertTrue(uploader.isFinishing());
        assertEquals(0, mediaToUpload());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.messageTextView).getVisibility());
        assertEquals("Start Your Live Call", ((android.widget.TextView) screen.activity.findViewById(R.id.titleTextView)).getText().toString());

        JSONArray records = new JSONArray(B2CStandIn.records(80, "CLM1001"));
        int uploads = 0;
        boolean answers = false;
        for (int i = 0; i < records.length(); i++) {
            String service = records.getJSONObject(i).getString("Service");
            // answers becomes true once any SaveQuestionnaire record carries the app string in
            // AdditionalInfo. uploads counts every UploadMedia record, and the check asks for at
            // least 2, so extra uploads still pass.
            answers |= service.equals("SaveQuestionnaire")
                    && records.getJSONObject(i).getJSONObject("Body").getString("AdditionalInfo").contains("LanlaRa B2C: 2.0.8");
            uploads += service.equals("UploadMedia") ? 1 : 0;
        }
        assertTrue(answers);
        assertTrue(uploads >= 2);
    }

    @Test
    public void failuresAreReportedAndNothingIsMarkedSent() throws Exception {
        // Its own server on port 18083, so it can be stopped halfway; the finally block stops it
        // again, so on success stop is called twice.
        B2CStandIn b2c = B2CStandIn.start(18083, new File("stubs/b2c/claims.tsv"));
        try {
            CallScreen screen = BookmarkTest.call(true, CallScreen.loginAndLaunch("localhost:18083"));
            Intent upload = endCallWithBookmark(screen);
            Db_Connector db = new Db_Connector(mContext);
            db.open();
            Cursor media = db.getMediaToUpload("CLM1001");
            media.moveToFirst();
            // The file named by the first pending row is opened for appending, so its old bytes
            // stay and one extra byte follows them.
            try (FileOutputStream photo = new FileOutputStream(media.getString(media.getColumnIndexOrThrow("media_filename")), true)) {
                photo.write(0); // no longer matches its checksum: the server refuses it
            }
            media.close();
            Robolectric.buildActivity(Activity_Quest_Uploader.class, upload).setup();
            LoginScreen.waitForToast("Failed to upload media. Please check connection.");
            // After a refused upload both rows stay pending; a second uploader, run with the
            // server stopped, must show the network toast and also leave them pending.
            assertEquals(2, mediaToUpload());

            b2c.stop();
            Robolectric.buildActivity(Activity_Quest_Uploader.class, upload).setup();
            LoginScreen.waitForToast("Network Error. Please check connection.");
            assertEquals(2, mediaToUpload());
        } finally {
            b2c.stop();
        }
    }
}
