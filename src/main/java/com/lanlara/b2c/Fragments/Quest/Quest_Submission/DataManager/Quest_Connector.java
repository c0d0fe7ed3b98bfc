/*
 * Sends a finished questionnaire to the server and reports the outcome through a callback. The
 * constructor reads the server host from SecurePreferences once. saveQuestionnaire stores the
 * claim reference and callback, builds the endpoint URL and hands the answers to save. save has
 * Quest_Processor wrap them into a JSON body. Exactly one listener fires per request: it stops the
 * queue made for that call, then passes the raw reply text or a fixed message to the callback.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Security.SecurePreferences;

import org.json.JSONObject;

public class Quest_Connector {

    // Quest arguments
    private Context mContext;
    private RequestQueue mQueue;
    private Quest_Callback_Interface mCallback;
    private String mHost;
    private String mClaimRef;

    // volley Objects
    private JsonObjectRequest jsObjRequest;

    // constants
    private final String WEBSERVICE_SAVE_QUESTIONNAIRE = "/B2CService.svc/SaveQuestionnaire";

    private String urlStageUrl = null;
    private static final boolean USE_TEST_FILE = false;


    public Quest_Connector(Context context) {
        this.mContext = context;
        SecurePreferences pref = new SecurePreferences(mContext);
        mHost = pref.getString("inet_server_addr", "");
    }

    /**
     * The claim reference and callback go into fields that the listeners read later, so a new call
     * replaces what an earlier pending request will report to.
     */
    public void saveQuestionnaire (Quest_Callback_Interface callback, String claimRef, String answers) {
        mClaimRef = claimRef;
        mCallback = callback;
        // Instantiate the RequestQueue; its answer or error stops it again, ending its threads
        mQueue = Volley.newRequestQueue(mContext);

        // set url
        urlStageUrl = mHost + WEBSERVICE_SAVE_QUESTIONNAIRE;

        save(urlStageUrl, answers);
    }

    private void save(String urlStageUrl, String details) {
        JSONObject json = Quest_Processor.generateQuestionnaireReturn(mContext, mClaimRef, details);

        // A JSON body is given and no method is named, so Volley sends this request as a POST.
        jsObjRequest = new JsonObjectRequest(urlStageUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mQueue.stop();
                mCallback.serverResponse(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This runs only once Volley's retries are used up. The policy is 2500 ms per
                // attempt, two retries and a backoff of 1, so there are up to three attempts of
                // 2500 ms each.
                mQueue.stop();
                mCallback.error("Connection Error. Please check internet connection.");
            }
        });
        // set timeout
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1));
        // add to queue
        mQueue.add(jsObjRequest);
    }

}
