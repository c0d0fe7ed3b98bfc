// Stand-in for part of Google Play services (com.google.android.gms), which only binds to the Play
// services app of a device: the members this project calls, handing on to Android's own services.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
