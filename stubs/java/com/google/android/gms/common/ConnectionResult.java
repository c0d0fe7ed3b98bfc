// Stand-in for part of Google Play services (com.google.android.gms), which only binds to the Play
// services app of a device: the members this project calls, handing on to Android's own services.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    /**
     * Drops errorCode, where Play services keeps it for getErrorCode.
     */
    public ConnectionResult(int errorCode) {
    }
}
