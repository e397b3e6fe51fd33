// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not
// served here): answers as a device without Play services does.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
