// Stand-in for Google Play services' com.google.android.gms.location.LocationClient (not served
// here): with services missing it never connects, so it gives no fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

    /**
     * Callbacks are kept nowhere, so onConnected and onConnectionFailed never fire, unlike Play
     * services.
     */
    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
    }

    public void removeLocationUpdates(LocationListener listener) {
    }

    public Location getLastLocation() {
        return null;
    }
}
