/*
 * Common provider contract: start with an interval and callback, stop, read latest fix.
 */
package com.qualafen.petcheck.gpstracker;

import android.location.Location;

public interface LocationUpdates
{
	public void startRecording(long timeInterval, LocationUpdateCallback updateCallback);
	
	public void stopRecording();
	
	public Location getBestLocation();
}
