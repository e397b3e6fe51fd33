/*
 * Receives each new fix, and a notice when the location client disconnects.
 */
package com.qualafen.petcheck.gpstracker;

import android.location.Location;

public interface LocationUpdateCallback
{
	public void LocationUpdated(Location location);
	
	public void Disconnected();
}
