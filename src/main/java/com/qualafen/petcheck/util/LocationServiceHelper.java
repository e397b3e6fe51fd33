/*
 * Checks whether the GPS and network location providers are enabled. If GPS is off, it asks the
 * user, through DialogFragmentHelper, to open the system location settings. The prompt only
 * appears when the activity's mSafeToShowDialogFragment flag allows a dialog fragment.
 */
package com.qualafen.petcheck.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import com.qualafen.petcheck.BaseActivity;

/**
 * Utility used to check a devices preference on using GPS to track a location.
 */
public class LocationServiceHelper {

  public static void checkLocationServices(final BaseActivity context) {

    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    boolean gpsEnabled = locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER);
    boolean networkEnabled = locationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER);

    // The outer test passes when either provider is off, but the inner one prompts only when GPS
    // is off. If only the network provider is disabled, nothing is shown.
    if (!(gpsEnabled && networkEnabled)) {
      if (!gpsEnabled) {
        String title = "GPS Not Enabled";
        DialogFragmentHelper.showAlertFragmentOption(context, title, "Pet Check needs your GPS enabled to track your walks. " +
            "Please enable your GPS and Network Location.", "Open Settings", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The "Open Settings" button launches the location source settings screen from the
            // activity captured as final.
            Intent callGPSSettingIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(callGPSSettingIntent);
          }
        });
      }
    }
  }
}
