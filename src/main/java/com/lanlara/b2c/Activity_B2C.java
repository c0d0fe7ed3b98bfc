/*
 * Reads the stored claim reference from SecurePreferences, looks up that claim's customer row in
 * the local database, and builds a centered vertical layout in code with two large text lines: the
 * claim and the customer's joined name. The cursor is read and closed before any view is built, so
 * no cursor stays open while the screen lives.
 */
package com.lanlara.b2c;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Security.SecurePreferences;

/** The main app after login: shows which claim is logged in, and for whom. */
public class Activity_B2C extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An absent key gives an empty string, so the lookup below finds no row and the name line
        // stays empty.
        String claimRef = new SecurePreferences(this).getString("store_claim_ref", "");

        String name = "";
        Db_Connector db = new Db_Connector(this);
        db.open();
        Cursor customer = db.getCustomer(claimRef);
        if (customer.moveToFirst()) {
            name = join(customer.getString(customer.getColumnIndexOrThrow("customer_title")),
                    customer.getString(customer.getColumnIndexOrThrow("customer_firstname")),
                    customer.getString(customer.getColumnIndexOrThrow("customer_surname")));
        }
        customer.close();
        db.close();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.drawable.login_background);
        layout.addView(text("Claim: " + claimRef));
        layout.addView(text(name));
        setContentView(layout);
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(getResources().getColor(R.color.textColor));
        view.setTextSize(22);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Joins the non-empty parts with single spaces and skips null or empty ones, so a missing
     * title leaves no leading space; e.g. (null, "Ann", "Lee") gives "Ann Lee", and all-null parts
     * give "".
     */
    private static String join(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                out.append(out.length() > 0 ? " " : "").append(part);
            }
        }
        return out.toString();
    }
}
