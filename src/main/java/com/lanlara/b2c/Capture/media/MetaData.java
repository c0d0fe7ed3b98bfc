/*
 * Collects a capture's metadata through setters, then serializes it with toJSON and writes it as
 * UTF-8 JSON via save. A random GUID is made on construction and names all three files (photo
 * .jpg, video .y4m and metadata .json), which sit side by side in one folder under the app's
 * internal files directory. That folder is found through mContext, so a context must be set before
 * any filename or save call; the constructor and the loaders all set it. Times are formatted in
 * UTC with Locale.ROOT, so the output does not change with the device's locale or zone.
 */
package com.lanlara.b2c.Capture.media;

import android.content.Context;

import com.lanlara.b2c.Capture.CaptureActivity.CaptureProfile;
import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;
import com.lanlara.b2c.Security.SecurePreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The metadata of one photo or recording: its GUID, the case, where and when it was taken, how,
 * and its checksum. save() writes it beside the media, as <GUID>.json in the app's media folder.
 */
public class MetaData {

    private static final String MEDIA_DIR = "media";

    // Kept, not used, by the constructor: an activity builds one in a field initializer.
    private Context mContext;
    private String mGUID;
    private String mCaseNumber;
    private LocationItem mLocationItem;
    private String mCaptureQuality;
    private int mCaptureWidth;
    private int mCaptureHeight;
    private Date mStartTime;
    /**
     * Kept as a string rather than a boolean and written to the JSON as is; it is "false" until
     * set.
     */
    private String mExportMedia = "false";
    private boolean mIsBookmarkImage;
    private String mParentGUID;
    private String mCheckSum;
    private String mComments;

    public MetaData(Context context) {
        mContext = context;
        mGUID = UUID.randomUUID().toString();
    }

    /** The case number is the claim reference the login stored. */
    public void loadFromSharedPreferences(Context context) {
        mContext = context;
        mCaseNumber = new SecurePreferences(context).getString("textfield6", null);
    }

    public void generateNewGUID() {
        // Replaces the identity and so every derived file name; files already written under the
        // old GUID are not renamed.
        mGUID = UUID.randomUUID().toString();
    }

    public String getGUID() {
        return mGUID;
    }

    public void setCaseNumber(String caseNumber) {
        mCaseNumber = caseNumber;
    }

    public void setLocationItem(LocationItem locationItem) {
        mLocationItem = locationItem;
    }

    public void setCaptureProfile(Context context, CaptureProfile profile) {
        mContext = context;
        mCaptureQuality = profile.mQuality.name();
        mCaptureWidth = profile.mWidth;
        mCaptureHeight = profile.mHeight;
    }

    public void setStartTime(Date startTime) {
        mStartTime = startTime;
    }

    /**
     * Calendar.getTime gives an instant, which has no zone; the UTC calendar only changes how
     * fields are read, so the result equals the current time.
     */
    public static Date GetUTCdatetimeAsDate() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }

    /** The start time for people to read, in UTC, e.g. "15/12/2026 23:41:23". */
    public String getStartTimeDisplayAsString() {
        if (mStartTime == null) {
            return "";
        }
        return utcFormat("dd/MM/yyyy HH:mm:ss").format(mStartTime);
    }

    public void setExportMedia(String exportMedia) {
        mExportMedia = exportMedia;
    }

    public void setIsBookmarkImage(boolean isBookmarkImage) {
        mIsBookmarkImage = isBookmarkImage;
    }

    public void setParentGUID(String parentGUID) {
        mParentGUID = parentGUID;
    }

    public void setCheckSum(String checkSum) {
        mCheckSum = checkSum;
    }

    public void setComments(String comments) {
        mComments = comments;
    }

    public String getPhotoFilename() {
        // Each filename call goes through mediaDir, which creates the folder if it is missing.
        return new File(mediaDir(), mGUID + ".jpg").getPath();
    }

    public String getVideoFilename() {
        return new File(mediaDir(), mGUID + ".y4m").getPath();
    }

    public String getMetaDataFilename() {
        return new File(mediaDir(), mGUID + ".json").getPath();
    }

    /**
     * Android's org.json drops a key whose value is null, so an unset CaseNumber, StartTime,
     * ParentGUID, CheckSum or Comments is absent from the output rather than null, and Latitude
     * and Longitude appear only when a location was set. put throws JSONException only for
     * non-finite doubles, and the catch rethrows that as an unchecked exception.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("GUID", mGUID);
            json.put("CaseNumber", mCaseNumber);
            if (mLocationItem != null) {
                json.put("Latitude", mLocationItem.latitude);
                json.put("Longitude", mLocationItem.longitude);
            }
            json.put("CaptureQuality", mCaptureQuality);
            json.put("CaptureWidth", mCaptureWidth);
            json.put("CaptureHeight", mCaptureHeight);
            // ISO 8601 in UTC, e.g. "2026-12-15T23:41:23Z", unlike the dd/MM/yyyy form used for
            // display.
            json.put("StartTime", mStartTime == null ? null : utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(mStartTime));
            json.put("ExportMedia", mExportMedia);
            json.put("IsBookmarkImage", mIsBookmarkImage);
            json.put("ParentGUID", mParentGUID);
            json.put("CheckSum", mCheckSum);
            json.put("Comments", mComments);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Writes the metadata to its file; false when it can't be written. */
    public boolean save() {
        // Overwrites any file already saved under the same GUID, and try-with-resources closes the
        // stream on both the success and the failure path.
        try (FileOutputStream out = new FileOutputStream(getMetaDataFilename())) {
            out.write(toJSON().toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private File mediaDir() {
        // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream in
        // save fails and save returns false.
        File dir = new File(mContext.getFilesDir(), MEDIA_DIR);
        dir.mkdirs();
        return dir;
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        // SimpleDateFormat is not thread-safe, and building a fresh one on every call means no
        // instance is shared.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
