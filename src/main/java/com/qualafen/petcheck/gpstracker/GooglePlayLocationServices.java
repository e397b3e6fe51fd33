/*
 * Adapts the Play services LocationClient to the LocationUpdates contract as one shared instance.
 * startRecording builds a high-accuracy request and connects. Updates are requested only when
 * onConnected arrives, and each fix is then stored and passed to the callback. A disconnect is
 * reported through the callback so the caller can restart recording.
 */
package com.qualafen.petcheck.gpstracker;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.TimeUnit;

public class GooglePlayLocationServices implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationUpdates, LocationListener
{
	LocationClient mLocationClient;
	Location mCurrentLocation;
	LocationRequest mLocationRequest;
	boolean mUpdatesRequested;
	static GooglePlayLocationServices mInstance;
	/**
	 * Caps delivery at one update per minute, even when the requested interval, such as 45 s, is
	 * shorter.
	 */
	private long FASTEST_INTERVAL = TimeUnit.MINUTES.toMillis(1);
	LocationUpdateCallback mLocationUpdateCallback;
	
	private GooglePlayLocationServices(Context context)
	{
		mLocationClient = new LocationClient(context, this, this);
		mUpdatesRequested = false;
	}
	
	/**
	 * The first caller's context creates the client; later calls return that instance and ignore
	 * their context.
	 */
	public static GooglePlayLocationServices getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new GooglePlayLocationServices(context);
		}
		
		return mInstance;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		// Updates are requested only after connecting, so a connect without a prior startRecording
		// delivers nothing.
		if (mUpdatesRequested)
		{
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
	}

	@Override
	public void onDisconnected()
	{
		if (mLocationUpdateCallback != null)
		{
			mLocationUpdateCallback.Disconnected();
		}
	}

	@Override
	public void startRecording(long timeInterval, LocationUpdateCallback updateCallback)
	{
		mLocationUpdateCallback = updateCallback;
		mUpdatesRequested = true;
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(timeInterval);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        
        mLocationClient.connect();
	}

	@Override
	public void stopRecording()
	{
		// Updates can only be removed while connected; disconnect runs either way.
		if (mLocationClient.isConnected())
			mLocationClient.removeLocationUpdates(this);
		
		mLocationClient.disconnect();
	}

	@Override
    public void onLocationChanged(Location location)
    {
        mCurrentLocation = location;
        if(mLocationUpdateCallback != null)
        {
        	mLocationUpdateCallback.LocationUpdated(mCurrentLocation);
        }        
    }
	
	@Override
	public Location getBestLocation()
	{
		// Prefers the client's last known location while connected, else the last fix received,
		// which may be null.
		if(mLocationClient.isConnected())
		{
			mCurrentLocation = mLocationClient.getLastLocation();
		}
		
		return mCurrentLocation;
	}

}
