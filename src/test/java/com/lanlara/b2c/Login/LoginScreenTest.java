/*
 * Checks with Robolectric that the package's launcher intent names Activity_Avatar_Login, then
 * builds that activity from the same intent and asserts the views a user first sees: the logo
 * image, the claim reference and PIN labels and fields, the login button and the settings button.
 */
package com.lanlara.b2c.Login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Widgets.SVGButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void launcherIntentOpensLoginScreenWithItsViews() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If the manifest declared no launcher activity, getLaunchIntentForPackage would return
        // null and this line would throw before any view is checked.
        assertEquals(Activity_Avatar_Login.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so the layout is inflated
        // before findViewById is called.
        Activity login = Robolectric.buildActivity(Activity_Avatar_Login.class, launch).setup().get();

        ViewGroup logo = login.findViewById(R.id.woman_logo_container);
        // The image sits two levels down: the container's first child must be a group whose own
        // first child is an ImageView.
        assertTrue(((ViewGroup) logo.getChildAt(0)).getChildAt(0) instanceof ImageView);
        assertEquals("Claim Reference", ((TextView) login.findViewById(R.id.lblReference)).getText().toString());
        assertEquals("PIN", ((TextView) login.findViewById(R.id.lblClaimPin)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.etxReference).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.etxClaimPin).getVisibility());
        // The clickable button is nested two groups inside its frame, so it is checked by content
        // description rather than by id.
        View loginButton = ((ViewGroup) ((ViewGroup) login.findViewById(R.id.btnLoginFrame)).getChildAt(0)).getChildAt(0);
        assertEquals("Login", loginButton.getContentDescription());
        assertTrue(((ViewGroup) login.findViewById(R.id.advancedSettingButton_Frame)).getChildAt(0) instanceof SVGButton);
    }
}
