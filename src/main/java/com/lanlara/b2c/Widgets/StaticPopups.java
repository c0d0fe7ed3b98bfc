/*
 * Static helpers for passing UI over any screen: a plain toast, and a single busy dialog kept in
 * one static field. Showing a new spinner first dismisses the old one, and cancelBusySpinner can
 * close it from anywhere.
 */
package com.lanlara.b2c.Widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

/** Toasts and the busy spinner shown over any screen. */
public class StaticPopups {

    /**
     * Holds at most one dialog, or null when none is tracked. It keeps a reference to the activity
     * it was built with until it is cancelled.
     */
    private static Dialog sBusySpinner;

    public static void showToastMessage(String message, Context context, ThemePack themePack, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showBusySpinner(String message, boolean cancelable, Activity activity, ThemePack themePack) {
        // Cancelling first means two calls in a row leave one spinner instead of two stacked
        // dialogs.
        cancelBusySpinner();
        Dialog dialog = new Dialog(activity, R.style.ProgressDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_spinner);
        dialog.setCancelable(cancelable);
        TextView text = dialog.findViewById(R.id.txtBusyText);
        text.setText(message);
        // With a null pack, the layout's own background, text colour and size stay.
        if (themePack != null) {
            dialog.findViewById(R.id.progressLayout).setBackgroundColor(themePack.mThemeColour);
            text.setTextColor(themePack.mTextColourLight);
            // Pixel units, because mFontSizeSmall is already a scaled pixel count.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeSmall);
        }
        dialog.show();
        sBusySpinner = dialog;
    }

    public static void cancelBusySpinner() {
        if (sBusySpinner != null) {
            // dismiss runs only while the dialog still shows. One the user backed out of, when
            // cancelable, is already gone, but the field still points to it until it is cleared
            // here.
            if (sBusySpinner.isShowing()) {
                sBusySpinner.dismiss();
            }
            sBusySpinner = null;
        }
    }
}
