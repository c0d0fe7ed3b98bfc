/*
 * Builds the JSON request body for a questionnaire submission from the claim, the auth code saved
 * in SecurePreferences under authGUID, the answers text and AdditionalInfo's result.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

import android.content.Context;

import com.lanlara.b2c.SDK.AdditionalInfo;
import com.lanlara.b2c.Security.SecurePreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds what SaveQuestionnaire takes: the claim, its login's auth code, the answers and the device. */
public class Quest_Processor {

    public static JSONObject generateQuestionnaireReturn(Context context, String claimRef, String answers) {
        JSONObject json = new JSONObject();
        try {
            json.put("ClaimRef", claimRef);
            json.put("AuthCode", new SecurePreferences(context).getString("authGUID", ""));
            // Answers goes in as a string, not as a nested object, so its JSON text is escaped
            // inside the body.
            json.put("Answers", answers);
            json.put("AdditionalInfo", AdditionalInfo.getAdditionalInfo(context));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
