package com.lanlara.b2c.SDK.WebRTC;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanlara.b2c.B2CStandIn;
import com.lanlara.b2c.CallServerStandIn;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.LoginScreen;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.FileToMD5;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.Sha1Hash;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkTest {

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so calls opened through CallScreen are
        // stopped.
        CallScreen.closeAll();
    }

    private final Context mContext = RuntimeEnvironment.getApplication();
    private CallServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = CallServerStandIn.ensureRunning();
    }

    static CallScreen call(boolean located) throws Exception {
        return call(located, CallScreen.loginAndLaunch());
    }

    /** A call with the camera giving a frame, and (when located) a location fix. */
    static CallScreen call(boolean located, Intent launch) throws Exception {
        // Feeding one preview frame gives the camera an image for the photo to be taken from.
        CallScreen screen = CallTest.startCallWith(CallServerStandIn.ensureRunning(), launch);
        Context context = RuntimeEnvironment.getApplication();
        Camera camera = CallTest.clientCamera(screen);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer is sized for 12 bits a pixel, width times height times 3/2; a 1280 by 720
        // preview gets 1,382,400 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        if (located) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.2053);
            fix.setLongitude(0.1218);
            // The fix is stamped with the current time so it counts as recent, and the looper is
            // idled so the app's listener receives it.
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            LoginScreen.idle();
        }
        return screen;
    }

    /** The newest bookmark row: its photo and metadata are checked; returns the photo's GUID. */
    String checkNewestPhoto(CallScreen screen) throws Exception {
        Db_Connector db = new Db_Connector(mContext);
        db.open();
        Cursor media = db.getMediaToUpload("CLM1001");
        // The last row of the claim's uploads is taken as the newest, and it must be flagged as a
        // bookmark.
        assertTrue(media.moveToLast());
        assertEquals(1, media.getInt(media.getColumnIndexOrThrow("is_media_bookmark")));
        // ParentGUID must be the call's stream id as text, tying the photo to its call.
        assertEquals(screen.activity.mStreamID + "", metaData(media).getString("ParentGUID"));
        File photo = new File(media.getString(media.getColumnIndexOrThrow("media_filename")));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // The file must decode as an image, not just exist.
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        // The expected checksum is the SHA-1 of the file's lowercase MD5 hex with "CHECKSUM_SALT"
        // appended.
        String checkSum = Sha1Hash.sha1Hash(FileToMD5.fileToMD5(photo.getPath()).toLowerCase() + "CHECKSUM_SALT");
        assertEquals(checkSum, metaData(media).getString("CheckSum"));
        String guid = media.getString(media.getColumnIndexOrThrow("media_upload_id"));
        // A validation entry keyed by the photo's GUID must be stored in the secure preferences.
        assertNotNull(new SecurePreferences(mContext).getString("validation_" + guid, null));
        media.close();
        return guid;
    }

    static JSONObject metaData(Cursor media) throws Exception {
        // The metadata file is the media file with its last extension swapped for .json, e.g.
        // photo.jpg becomes photo.json; only a lowercase letter or digit extension is replaced.
        String file = media.getString(media.getColumnIndexOrThrow("media_filename")).replaceAll("\\.[a-z0-9]+$", ".json");
        return new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
    }

    static JSONObject bookmarkSent(String guid) throws Exception {
        JSONArray records = new JSONArray(B2CStandIn.records(80, "CLM1001"));
        for (int i = 0; i < records.length(); i++) {
            JSONObject body = records.getJSONObject(i).getJSONObject("Body");
            if (guid.equals(body.optString("GUID"))) {
                return body;
            }
        }
        return null;
    }

    static JSONObject waitForBookmark(String guid) {
        // A one-element array lets the lambda hand its result out, since a lambda can't assign a
        // local variable.
        JSONObject[] sent = new JSONObject[1];
        LoginScreen.waitUntil(() -> {
            try {
                sent[0] = bookmarkSent(guid);
            } catch (Exception e) {
                return false;
            }
            return sent[0] != null;
        });
        return sent[0];
    }

    /** Waits for the photo after the previous bookmark's; returns the bookmark sent for it. */
    JSONObject nextBookmark(CallScreen screen, JSONObject previous) throws Exception {
        // Polls until the newest photo's GUID differs from the previous bookmark's, meaning a new
        // photo has been stored; a photo whose files are not yet complete throws and counts as not
        // ready.
        LoginScreen.waitUntil(() -> {
            try {
                return !checkNewestPhoto(screen).equals(previous.getString("GUID"));
            } catch (Exception e) {
                return false;
            }
        });
        return waitForBookmark(checkNewestPhoto(screen));
    }

    @Test
    public void buttonLongPressAndAgentTapEachBookmarkAPhoto() throws Exception {
        CallScreen screen = call(true);
        screen.activity.findViewById(R.id.bookmarkButton).performClick();
        JSONObject button = waitForBookmark(checkNewestPhoto(screen));
        // The time is relative to the call, such as 00:01:23.000, and a button bookmark has no
        // touch point, so X is empty.
        assertTrue(button.getString("Time").matches("00:\\d\\d:\\d\\d\\.000"));
        assertEquals("", button.getString("X"));

        long now = SystemClock.uptimeMillis();
        // A down event at 100, 200 is sent straight to the activity; the bookmark made must carry
        // an X value.
        screen.activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        JSONObject press = nextBookmark(screen, button);
        assertFalse(press.getString("X").isEmpty());

        mServer.command("tap 640 360");
        JSONObject tap = nextBookmark(screen, press);
        assertEquals("640.0", tap.getString("X"));
        assertEquals("360.0", tap.getString("Y"));
    }

    @Test
    public void withoutALocationThePhotoIsKeptAndNoBookmarkSent() throws Exception {
        CallScreen screen = call(false);
        screen.activity.findViewById(R.id.bookmarkButton).performClick();
        // Without a fix the app warns the user but still keeps the photo.
        LoginScreen.waitForToast("Location disabled. Please check device settings..");
        String guid = checkNewestPhoto(screen);
        // The wait and idle give any upload time to run, so the null below means none was sent.
        Thread.sleep(500);
        LoginScreen.idle();
        assertEquals(null, bookmarkSent(guid));
    }

    @Test
    public void endingACallThatRecordedKeepsItsVideo() throws Exception {
        CallScreen screen = call(false);
        // After the start button is pressed, the newest media row must be the Live video.
        CallScreenTest.holderButton(screen, R.id.startHolder).performClick();
        Db_Connector db = new Db_Connector(mContext);
        db.open();
        Cursor media = db.getMediaToUpload("CLM1001");
        assertTrue(media.moveToLast());
        assertEquals("Live", media.getString(media.getColumnIndexOrThrow("media_title")));
        File video = new File(media.getString(media.getColumnIndexOrThrow("media_filename")));
        // The video is raw YUV4MPEG2 with a 1280 by 720 header.
        assertTrue(new String(Files.readAllBytes(video.toPath()), StandardCharsets.US_ASCII).startsWith("YUV4MPEG2 C420 W1280 H720"));
        // More than 921,600 bytes means frame data follows the header.
        assertTrue(video.length() > 1280 * 720);
        String checkSum = Sha1Hash.sha1Hash(FileToMD5.fileToMD5(video.getPath()).toLowerCase() + "CHECKSUM_SALT");
        assertEquals(checkSum, metaData(media).getString("CheckSum"));
        media.close();
    }
}
