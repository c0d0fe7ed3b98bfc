/*
 * getInitialQuestionnaire builds a GET URL from the host saved in SecurePreferences and sends it
 * through a new Volley queue. On a successful answer, store flattens the questionnaire's sections
 * into element rows, and Db_Connector.saveQuest writes them in one transaction. Only after that
 * does the callback receive the questionnaire text, so a listener can already read it from the
 * database. Volley delivers the callbacks on the main thread by default.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.DataManager;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Security.SecurePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a claim's questionnaire from the B2C service and stores it. The answer is
 * {"ServiceResult": {"Status": "Successful", "Questionnaire": {"Sections": [{"Name", "ParentId",
 * "Elements": [{"Element", "Value"}]}]}}}.
 */
public class Quest_Connector {

    private static final String WEBSERVICE_GET_QUESTIONNAIRE = "/B2CService.svc/GetQuestionnaire";

    private final Context mContext;
    private final String mHost;

    public Quest_Connector(Context context) {
        mContext = context;
        mHost = new SecurePreferences(context).getString("inet_server_addr", "");
    }

    /** details: the claim reference and the auth code of its login. */
    public void getInitialQuestionnaire(Quest_Callback_Interface callback, String[] details) {
        // details must hold at least two entries, and index 1 is the auth code.
        String claimRef = details[0];
        String url;
        try {
            // Both values are URL-encoded; UTF-8 is a charset every Java platform must support, so
            // the catch is not expected to run.
            url = mHost + WEBSERVICE_GET_QUESTIONNAIRE + "?c=" + URLEncoder.encode(claimRef, "UTF-8")
                    + "&a=" + URLEncoder.encode(details[1], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        RequestQueue queue = Volley.newRequestQueue(mContext);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, json -> {
            JSONObject result = json.optJSONObject("ServiceResult");
            JSONObject quest = result == null ? null : result.optJSONObject("Questionnaire");
            // A missing ServiceResult or Questionnaire, or any Status other than "Successful",
            // goes to error with the Status text when one is present.
            if (quest == null || !"Successful".equals(result.optString("Status"))) {
                callback.error(result == null ? "Questionnaire unavailable." : result.optString("Status", "Questionnaire unavailable."));
                return;
            }
            try {
                // A malformed section makes store throw before saveQuest runs, so the earlier
                // stored questionnaire stays and the callback gets the read error.
                store(claimRef, quest);
                callback.questionAvailable(quest.toString());
            } catch (JSONException e) {
                callback.error("Questionnaire could not be read.");
            }
        }, error -> callback.error("Connection Error. Please check internet connection."));
        // 2500 ms first timeout, 2 retries and backoff multiplier 1, so Volley doubles the timeout
        // each try: up to three tries at 2500, 5000 and 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1));
        queue.add(request);
    }

    /**
     * Every element carries its section's Name and ParentId. Value defaults to an empty string,
     * while Name, ParentId and Element are required and throw JSONException when absent.
     */
    private void store(String claimRef, JSONObject quest) throws JSONException {
        List<ContentValues> elements = new ArrayList<>();
        JSONArray sections = quest.getJSONArray("Sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            JSONArray items = section.getJSONArray("Elements");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                ContentValues element = new ContentValues();
                element.put("section", section.getString("Name"));
                element.put("parent_id", section.getInt("ParentId"));
                element.put("element", item.getString("Element"));
                element.put("element_values", item.optString("Value", ""));
                elements.add(element);
            }
        }
        Db_Connector db = new Db_Connector(mContext);
        db.open();
        db.saveQuest(claimRef, quest.toString(), elements.toArray(new ContentValues[0]));
        db.close();
    }
}
