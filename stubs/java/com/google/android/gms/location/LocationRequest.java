// Stand-in for part of Google Play services (com.google.android.gms), which only binds to the Play
// services app of a device: the members this project calls, handing on to Android's own services.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Unset, this stays 0, where Play services defaults to one hour.
     */
    long mInterval;
    float mSmallestDisplacement;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    // The GPS provider this hands on to takes neither a fastest interval nor a priority.
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float metres) {
        mSmallestDisplacement = metres;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
