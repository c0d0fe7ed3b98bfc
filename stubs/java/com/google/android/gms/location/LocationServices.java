// Stand-in for part of Google Play services (com.google.android.gms), which only binds to the Play
// services app of a device: the members this project calls, handing on to Android's own services.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    /** Passes the fixes of Android's LocationManager (GPS provider) to the listener. */
    public static class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            removeLocationUpdates(client, listener);
            android.location.LocationListener platform = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            mListeners.put(listener, platform);
            // Fixes always arrive on the main looper, while Play services delivers them on the
            // looper of the calling thread.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mInterval,
                    request.mSmallestDisplacement, platform, Looper.getMainLooper());
        }

        /**
         * Works on a client that is not connected, where Play services throws
         * IllegalStateException.
         */
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platform = mListeners.remove(listener);
            if (platform != null) {
                manager(client).removeUpdates(platform);
            }
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
