/*
 * parseForResult checks the login answer, and only when Status is "Successful" and an AuthCode is
 * present does it write the claim's auth code, service details and customer name through one
 * Db_Connector. parseCustomer can also be called on its own and opens a connector when none is
 * passed. A failed login writes nothing.
 */
package com.lanlara.b2c.Login.DataManager;

import android.content.Context;

import com.lanlara.b2c.Database.Db_Connector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the B2C service's login answer:
 * {"ServiceResult": {"Status": "Successful", "AuthCode": "...",
 *   "Customer": {"Elements": [{"Key", "Label", "Value"}]},
 *   "Service": {"SdkUsername", "SdkPassword", "Server", "StunServer"}}}
 * and stores what it holds for the claim.
 */
public class Login_Processor {

    /** True when the login succeeded; the claim's details and auth code are then stored. */
    public static boolean parseForResult(JSONObject json, Context context, String claimRef) {
        JSONObject result = json.optJSONObject("ServiceResult");
        if (result == null || !"Successful".equals(result.optString("Status"))) {
            return false;
        }
        // An absent or empty AuthCode counts as a failed login, even when the status is
        // "Successful".
        String authCode = result.optString("AuthCode", "");
        if (authCode.isEmpty()) {
            return false;
        }
        Db_Connector db = new Db_Connector(context);
        db.open();
        db.saveAuth(claimRef, authCode);
        JSONObject service = result.optJSONObject("Service");
        if (service != null) {
            // Missing service fields are stored as NULL, and the replace drops any values stored
            // earlier for the claim.
            db.saveServiceData(claimRef, service.optString("SdkUsername", null), service.optString("SdkPassword", null),
                    service.optString("Server", null), service.optString("StunServer", null));
        }
        JSONObject customer = result.optJSONObject("Customer");
        if (customer != null) {
            parseCustomer(customer, db, context, claimRef);
        }
        db.close();
        return true;
    }

    /**
     * Stores the customer given as {"Elements": [{"Key", "Label", "Value"}]}: Key Handle is the
     * title, Firstname and Surname the names. db may be null, then one is opened here.
     */
    public static void parseCustomer(JSONObject json, Db_Connector db, Context context, String claimRef) {
        JSONArray elements = json.optJSONArray("Elements");
        if (elements == null) {
            return;
        }
        String title = null;
        String firstname = null;
        String surname = null;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element == null) {
                continue;
            }
            String value = element.optString("Value", null);
            // Only Key chooses the column, and Label is not read; a repeated Key keeps its last
            // Value, and unknown Keys are ignored.
            switch (element.optString("Key")) {
                case "Handle": title = value; break;
                case "Firstname": firstname = value; break;
                case "Surname": surname = value; break;
                default: break;
            }
        }
        if (db == null) {
            db = new Db_Connector(context);
            db.open();
        }
        // Runs even when no Key matched, so the claim's customer row is then replaced with
        // all-null names.
        db.saveCustomer(claimRef, title, firstname, surname);
    }
}
