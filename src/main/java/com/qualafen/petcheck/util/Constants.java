/*
 * Holds app-wide values; the server address is read from a system property with a local default
 * and always given a trailing slash, once at class load and again when initialize is called.
 */
package com.qualafen.petcheck.util;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * App-wide settings. BASE_URL comes from the system property "petcheck.base_url" (default
 * http://localhost:8080/) so a run can point the app at its own server.
 */
public class Constants {

    /** Read at class load by AbstractAction and Log, so these have their values from the start. */
    public static final TimeZone DEVICE_TIME_ZONE = TimeZone.getDefault();
    public static final boolean IS_DEBUG = true;
    /**
     * Not final: initialize reassigns it, and a test can point it at another server.
     */
    public static String BASE_URL = readBaseUrl();

    /** Default GPS interval; GPSTrackingService picks 45 s or 90 s per walk before it records. */
    public static final long LOCATION_UPDATE_TIME = TimeUnit.SECONDS.toMillis(60);

    /** Called first by PetCheckApplication.onCreate: reads the setting again. */
    public static void initialize() {
        BASE_URL = readBaseUrl();
    }

    /** Always ends with "/", since the actions append the endpoint name. */
    private static String readBaseUrl() {
        String url = System.getProperty("petcheck.base_url", "http://localhost:8080/");
        // A value without a trailing slash gets one appended; a value already ending in "/" is
        // kept as is.
        return url.endsWith("/") ? url : url + "/";
    }
}
