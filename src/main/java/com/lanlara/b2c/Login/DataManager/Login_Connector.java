/*
 * Checks a customer's login against the server with one GET request whose query carries the claim
 * reference, a SHA-1 hash and a UTC timestamp. login accepts either a ready hash with its
 * timestamp or derives both from a PIN hash. It then keeps the callback, claim reference and
 * context in fields for the listeners. LOGIN_TYPE picks the request builder: the full path lets
 * Login_Processor judge the reply, while the auth path only checks Status and forwards AuthCode.
 * Both stop the queue on every outcome.
 */
package com.lanlara.b2c.Login.DataManager;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Login.Login_Callback;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemeManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_Connector {

    private final String WEBSERVICE_VALIDATE_LOGIN = "/B2CService.svc/ValidateLoginReturnCustomerDetails";

    private Context mContext;
    private RequestQueue mQueue;
    private Login_Callback mCallback;
    private String mClaimRef;
    private ThemeManager.PRESET_BRAND mPresetAppBrand;

    // volley Objects
    private JsonObjectRequest jsObjRequest;

    private String urlStageUrl = null;

    public enum LOGIN_TYPE {FULL_LOGIN, LOGIN_FOR_AUTH}

    public Login_Connector() {
    }

    public void login (Context context, Login_Callback callback, String claimRef, String pinHash,
                       String passHash, String host, String dateTime, LOGIN_TYPE type) {

        // At least one of the three must be present; the checks below reject the remaining bad
        // combinations.
        if (pinHash == null && passHash == null && dateTime == null)
            throw new RuntimeException("Null details provided to login");

        // A caller's hash counts as supplied only when its timestamp comes with it, and only then
        // is p=0 added to the URL.
        boolean passHashSupplied = passHash != null && dateTime != null;
        // With no timestamp, one is made from the current UTC time as 14 digits in the form
        // yyyyMMddHHmmss. A hash given without its own timestamp is refused.
        if (dateTime == null) {
            if (passHash != null)
                throw new RuntimeException("Date string is required to verify full hash on server");
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateTime = df.format(new Date());
        }
        // Trace: with only pinHash given, a fresh timestamp is made and passHash becomes the SHA-1
        // of timestamp + pinHash + a fixed suffix, with no p=0. With only dateTime given,
        // requireNonNull throws a NullPointerException here.
        if (passHash == null) {
            Objects.requireNonNull(pinHash, "Pin hash is required to generate full hash");
            passHash = Sha1Hash.sha1Hash(dateTime + pinHash + "HASH_SALT_PLACEHOLDER");
        }

        mCallback = callback;
        mClaimRef = claimRef;
        mContext = context;
        mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;
        // Package names not listed keep the BRAND_LANLARA default set just above.
        switch (mContext.getPackageName()) {
            case "com.lanlara.b2c": mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA; break;
            case "com.lanlara.b2c.davies": mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_DAVIES; break;
        }

        // Instantiate the RequestQueue; its answer or error stops it again, ending its threads
        mQueue = Volley.newRequestQueue(mContext);

        try {
            // claimRef is URL-encoded as UTF-8, while the hash and timestamp are appended as they
            // are.
            urlStageUrl = host + WEBSERVICE_VALIDATE_LOGIN + "?r=auth&c=" + URLEncoder.encode(claimRef, "UTF-8") + "&h=" + passHash + "&d=" + dateTime;
            if (passHashSupplied)
                urlStageUrl += "&p=0";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // FULL_LOGIN goes to startLogin and LOGIN_FOR_AUTH goes to loginForAuth.
        switch (type) {
            case FULL_LOGIN:
                startLogin(urlStageUrl);
                break;
            case LOGIN_FOR_AUTH:
                loginForAuth(urlStageUrl);
                break;
        }



    }

    // ================================================
    // connection to webservice for loggin in (full)
    // ================================================
    private void startLogin(String urlStageUrl) {

        jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlStageUrl, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject json) {

                mQueue.stop();

                // Login_Processor decides success from the whole reply, and only then is AuthCode
                // read from ServiceResult and passed on as the token.
                if (Login_Processor.parseForResult(json, mContext, mClaimRef)) {
                    // success
                    String token = json.optJSONObject("ServiceResult").optString("AuthCode");
                    mCallback.loginSuccess(token);
                } else {
                    mCallback.loginFail();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mQueue.stop();
                // NoConnectionError gets its own callback. Timeouts after the three 2500 ms
                // attempts and server errors both become loginFail.
                if (error instanceof NoConnectionError) {
                    mCallback.noConnection();
                } else {
                    // network or server issue.
                    mCallback.loginFail();
                }
            }
        });
        // set timeout
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1));
        // add to queue
        mQueue.add(jsObjRequest);
    }

    // ==============================================================
    // connection to webservice for loggin in (for auth validation)
    // ==============================================================
    private void loginForAuth(String urlStageUrl) {

        jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlStageUrl, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject json) {
                mQueue.stop();
                String authcode = null;
                String status = null;
                try {
                    // A missing ServiceResult or Status, or a wrong type, leaves status null, and
                    // that case falls through to loginFail.
                    JSONObject service = json.getJSONObject("ServiceResult");
                    status = service.getString("Status");
                    authcode = service.getString("AuthCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the exact, case-sensitive string Successful counts as success.
                if (status != null && status.equals("Successful")) {
                    // success
                    try {
                        // loginForAuthSuccess may throw UnsupportedEncodingException, and that is
                        // reported as an ordinary login failure.
                        mCallback.loginForAuthSuccess(authcode);

                    } catch (UnsupportedEncodingException e) {
                        mCallback.loginFail();
                    }
                } else {
                    mCallback.loginFail();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mQueue.stop();
                // Errors are sorted the same way as in the full login: a lost connection on one
                // side, every other error on the other.
                if (error instanceof NoConnectionError) {
                    mCallback.noConnection();
                } else {
                    // network or server issue.
                    mCallback.loginFail();
                }
            }
        });
        // set timeout
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1));
        // add to queue
        mQueue.add(jsObjRequest);
    }

}
