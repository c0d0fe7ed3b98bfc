package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanlara.b2c.Theme.ThemePack;

/** Sends a claim's questionnaire answers and its media to the B2C service after a call. */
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
    private static ThemePack sThemePack;
    private static Uploader_CallBack sCallBack;

    public static void launch(Context context, String claimRef, ThemePack themePack, Uploader_CallBack callBack) {
        sThemePack = themePack;
        sCallBack = callBack;
        Intent intent = new Intent(context, Activity_Quest_Uploader.class);
        intent.putExtra(EXTRA_CLAIM_REF, claimRef);
        context.startActivity(intent);
    }
}
