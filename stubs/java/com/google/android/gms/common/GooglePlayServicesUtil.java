// Stand-in for part of Google Play services (com.google.android.gms), which only binds to the Play
// services app of a device: the members this project calls, handing on to Android's own services.
package com.google.android.gms.common;

import android.content.Context;
import android.location.LocationManager;

public class GooglePlayServicesUtil {

    /** SUCCESS when the device has a location service to hand on to, else 1 (service missing). */
    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager ? ConnectionResult.SUCCESS : 1;
    }

    public static String getErrorString(int errorCode) {
        // Any nonzero code gives SERVICE_MISSING here, while Play services names each code.
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "SERVICE_MISSING";
    }
}
