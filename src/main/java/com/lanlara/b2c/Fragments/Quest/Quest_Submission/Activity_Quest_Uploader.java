/*
 * launch puts the theme and callback in static fields and starts the activity with the claim
 * reference; onCreate builds the progress screen and posts the stored questionnaire. On success,
 * uploadNext sends one media row at a time and calls itself again from each response handler until
 * none are left, so uploads never overlap. Every terminal path, including the Cancel button, goes
 * through end, which is guarded by mDone so that only the first outcome is reported; it then
 * cancels queued requests and finishes.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager.Quest_Callback_Interface;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager.Quest_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemePack;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sends a claim's questionnaire answers, then each of its media marked for upload (with its
 * metadata, checksum and validation key), to the B2C service; marks what was sent, tells its
 * caller each step, and closes.
 */
public class Activity_Quest_Uploader extends Activity {

    /** In the order of their ordinals, which the call screen switches on. */
    public enum UPLOADER_STATES {
        UPLOAD_STARTED, NETWORK_ERROR, SUBMISSION_FAILED, QUESTIONNAIRE_SUBMITTED, UPLOADING_MEDIA,
        MEDIA_UPLOAD_FAILED, UPLOAD_CANCELLED, UPLOAD_COMPLETE, UPLOAD_FINISHED
    }

    public interface Uploader_CallBack {
        void uploadStateChanged(UPLOADER_STATES newState);
    }

    private static final String EXTRA_CLAIM_REF = "claim_ref";
    private static final String WEBSERVICE_UPLOAD_MEDIA = "/B2CService.svc/UploadMedia";
    private static ThemePack sThemePack;
    /**
     * Static so that launch can hand them over without an Intent; a second launch replaces the
     * earlier theme and callback.
     */
    private static Uploader_CallBack sCallBack;

    private String mClaimRef;
    private SecurePreferences mPrefs;
    private RequestQueue mQueue;
    private TextView mProgressText;
    /**
     * Set only by end; later responses and button taps see it and do nothing.
     */
    private boolean mDone;

    public static void launch(Context context, String claimRef, ThemePack themePack, Uploader_CallBack callBack) {
        sThemePack = themePack;
        sCallBack = callBack;
        Intent intent = new Intent(context, Activity_Quest_Uploader.class);
        intent.putExtra(EXTRA_CLAIM_REF, claimRef);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClaimRef = getIntent().getStringExtra(EXTRA_CLAIM_REF);
        mPrefs = new SecurePreferences(this);
        mQueue = Volley.newRequestQueue(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.drawable.login_background);
        mProgressText = new TextView(this);
        mProgressText.setTextColor(getResources().getColor(R.color.textColor));
        mProgressText.setGravity(Gravity.CENTER);
        if (sThemePack != null) {
            mProgressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sThemePack.mFontSizeLarge);
        }
        layout.addView(mProgressText);
        layout.addView(new ProgressBar(this));
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> end(UPLOADER_STATES.UPLOAD_CANCELLED));
        layout.addView(cancel);
        setContentView(layout);

        report(UPLOADER_STATES.UPLOAD_STARTED, "Submitting questionnaire...");
        new Quest_Connector(this).saveQuestionnaire(new Quest_Callback_Interface() {
            @Override
            public void serverResponse(String response) {
                // A failure reply calls end, which ignores repeats. Success continues only while
                // not done, so a cancel during submission also stops the media step.
                if (!successful(response)) {
                    end(UPLOADER_STATES.SUBMISSION_FAILED);
                } else if (!mDone) {
                    report(UPLOADER_STATES.QUESTIONNAIRE_SUBMITTED, "Questionnaire submitted.");
                    uploadNext();
                }
            }

            @Override
            public void error(String errorString) {
                end(UPLOADER_STATES.NETWORK_ERROR);
            }
        }, mClaimRef, answers());
    }

    /** The claim's stored questionnaire, with its answers. */
    private String answers() {
        Db_Connector db = new Db_Connector(this);
        db.open();
        Cursor quest = db.getQuest(mClaimRef);
        // With no stored questionnaire, an empty JSON object is sent as the answers.
        String answers = quest.moveToFirst() ? quest.getString(quest.getColumnIndexOrThrow("quest_json")) : "{}";
        quest.close();
        db.close();
        return answers;
    }

    /** Sends the oldest media not sent yet; when none is left the upload is complete. */
    private void uploadNext() {
        if (mDone) {
            return;
        }
        Db_Connector db = new Db_Connector(this);
        db.open();
        Cursor media = db.getMediaToUpload(mClaimRef);
        // The query runs again on each call, so a row marked uploaded drops out and the next
        // oldest comes first; an empty result is the normal end.
        if (!media.moveToFirst()) {
            media.close();
            report(UPLOADER_STATES.UPLOAD_COMPLETE, "Upload complete.");
            end(UPLOADER_STATES.UPLOAD_FINISHED);
            return;
        }
        long id = media.getLong(media.getColumnIndexOrThrow("_id"));
        JSONObject body;
        try {
            // The file and its metadata are read before any progress is reported; if either is
            // missing, or the metadata is not JSON, the whole upload ends as MEDIA_UPLOAD_FAILED.
            body = mediaBody(media);
        } catch (IOException | JSONException e) {
            media.close();
            end(UPLOADER_STATES.MEDIA_UPLOAD_FAILED);
            return;
        }
        report(UPLOADER_STATES.UPLOADING_MEDIA, "Uploading " + media.getString(media.getColumnIndexOrThrow("media_title")) + "...");
        media.close();
        JsonObjectRequest request = new JsonObjectRequest(mPrefs.getString("inet_server_addr", "") + WEBSERVICE_UPLOAD_MEDIA,
                body, response -> {
                    if (successful(response.toString())) {
                        // db is the shared connection and is still open, because close does
                        // nothing. A row is marked only after a successful reply, so a failed one
                        // is still pending on a later run.
                        db.markMediaUploaded(id);
                        uploadNext();
                    } else {
                        end(UPLOADER_STATES.MEDIA_UPLOAD_FAILED);
                    }
                }, error -> end(UPLOADER_STATES.MEDIA_UPLOAD_FAILED));
        // 10000 ms timeout, one retry and multiplier 1, so the second try waits 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        mQueue.add(request);
    }

    private JSONObject mediaBody(Cursor media) throws IOException, JSONException {
        // The metadata is looked up as <media_upload_id>.json in the media file's own folder, the
        // layout MetaData.save writes, so media_upload_id has to be the capture's GUID.
        File file = new File(media.getString(media.getColumnIndexOrThrow("media_filename")));
        String guid = media.getString(media.getColumnIndexOrThrow("media_upload_id"));
        JSONObject metaData = new JSONObject(new String(Files.readAllBytes(new File(file.getParent(), guid + ".json").toPath()),
                StandardCharsets.UTF_8));
        JSONObject body = new JSONObject();
        body.put("ClaimRef", mClaimRef);
        body.put("AuthCode", mPrefs.getString("authGUID", ""));
        body.put("GUID", guid);
        body.put("Title", media.getString(media.getColumnIndexOrThrow("media_title")));
        body.put("Type", media.getInt(media.getColumnIndexOrThrow("media_type")));
        body.put("Description", media.getString(media.getColumnIndexOrThrow("media_description")));
        body.put("CheckSum", metaData.optString("CheckSum"));
        body.put("ValidationKey", mPrefs.getString("validation_" + guid, ""));
        body.put("MetaData", metaData.toString());
        // The whole file is read into memory and Base64-encoded on one line, so the body carries
        // about four thirds of the file's size.
        body.put("Data", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
        return body;
    }

    private static boolean successful(String response) {
        try {
            // Any reply that is not JSON, or has no ServiceResult.Status, counts as a failure.
            return "Successful".equals(new JSONObject(response).getJSONObject("ServiceResult").getString("Status"));
        } catch (JSONException e) {
            return false;
        }
    }

    private void report(UPLOADER_STATES state, String progress) {
        mProgressText.setText(progress);
        if (sCallBack != null) {
            sCallBack.uploadStateChanged(state);
        }
    }

    /** Reports how the upload ended (then that it finished, unless that was the end) and closes. */
    private void end(UPLOADER_STATES state) {
        if (mDone) {
            return;
        }
        mDone = true;
        // Cancelling every queued request keeps any in-flight response from reaching its handler.
        mQueue.cancelAll(request -> true);
        report(state, state.name());
        // Ensures the callback gets UPLOAD_FINISHED last and only once; e.g. a network error
        // reports NETWORK_ERROR, then UPLOAD_FINISHED.
        if (state != UPLOADER_STATES.UPLOAD_FINISHED) {
            report(UPLOADER_STATES.UPLOAD_FINISHED, state.name());
        }
        finish();
    }
}
