/*
 * A plain mutable holder for one latitude and longitude pair, filled from an Android Location fix
 * or left at 0,0.
 */
package com.lanlara.b2c.Capture.CaptureActivity.location;

import android.location.Location;

/** One recorded position. */
public class LocationItem {

    public double latitude;
    public double longitude;

    public LocationItem() {
    }

    /** The position of the fix, or 0,0 when there is none. */
    public LocationItem(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }
}
