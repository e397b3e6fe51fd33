/*
 * Feeds location updates from the platform LocationManager to one callback. startRecording picks a
 * provider and registers this object, and each fix is kept and handed to the callback.
 * getBestLocation compares that fix with the providers' cached fixes. One instance serves the
 * whole process.
 */
package com.qualafen.petcheck.gpstracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * The device's own location provider, used when Google Play services are missing: GPS when it is
 * on, else the network provider.
 */
public class LocationServices implements LocationUpdates, LocationListener
{
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
    /**
     * Built from the first context passed in; later calls ignore their context.
     */
    static LocationServices mInstance;
    LocationManager mLocationManager;
    Location mCurrentLocation;
    LocationUpdateCallback mLocationUpdateCallback;

    private LocationServices(Context context)
    {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationServices getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new LocationServices(context);
        }

        return mInstance;
    }

    @Override
    public void startRecording(long timeInterval, LocationUpdateCallback updateCallback)
    {
        mLocationUpdateCallback = updateCallback;
        // The provider is chosen once per startRecording, so turning GPS on later changes nothing
        // until recording is started again.
        String provider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // A minimum distance of 0 means updates come by time alone, every timeInterval ms at most.
        mLocationManager.requestLocationUpdates(provider, timeInterval, 0, this);
    }

    @Override
    public void stopRecording()
    {
        // The callback stays set, but no more fixes arrive to call it.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        mCurrentLocation = location;
        if (mLocationUpdateCallback != null)
        {
            mLocationUpdateCallback.LocationUpdated(location);
        }
    }

    /**
     * The newest of the last fix handed over and the providers' last known fixes; null when there
     * is none.
     */
    @Override
    public Location getBestLocation()
    {
        Location best = mCurrentLocation;
        for (String provider : PROVIDERS)
        {
            Location last = mLocationManager.getLastKnownLocation(provider);
            // Example: a kept fix at time 100 and a GPS last fix at time 150 gives the GPS fix. A
            // network fix at time 120 would then lose to it.
            if (last != null && (best == null || last.getTime() > best.getTime()))
            {
                best = last;
            }
        }

        return best;
    }
}
