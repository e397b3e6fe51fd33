/*
 * Reports whether the Play services check was already recorded, and records it in the same call,
 * using the shared preference file named petcheck. The first call returns false and every later
 * call returns true.
 */
package com.qualafen.petcheck.gpstracker;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationUtils
{
	public static final String GOOGLE_PLAY_CACHE = "GOOGLE_PLAY_CACHE";
	
	public static boolean haveCheckedGooglePlayServices(Context context)
	{
		Boolean cached = context.getApplicationContext().getSharedPreferences("petcheck", Context.MODE_PRIVATE).getBoolean(GOOGLE_PLAY_CACHE, false);
		
		SharedPreferences sharedPrefs;
		sharedPrefs = context.getApplicationContext().getSharedPreferences("petcheck", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(GOOGLE_PLAY_CACHE, true);
		editor.commit();
		
		return cached;
	}
}
