/*
 * Holds a captured GPS fix for a walk, plus a per-walk list of fixes kept as JSON in the
 * "locations_cache" SharedPreferences file. Each walk's list lives under "CACHED_LOCATIONS"
 * followed by the walk id, and the static helpers read, rewrite or reset that whole list with Gson
 * on each call. Equality ignores the timestamp, while ordering uses only the timestamp.
 */
package com.qualafen.petcheck.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualafen.petcheck.api.PetCheckApi;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class PCLocation implements Serializable, Comparable<PCLocation> {

    /**
     * Stored in place of JSON to mark a walk with no cached list, and matched ignoring case.
     */
    private static final String NONE = "none";

    /**
     * Returns a new list decoded from the walk's entry, or an empty list when the key is missing
     * or holds the sentinel, so callers may add to it.
     */
    public static List<PCLocation> getCachedLocations(Context context, int walkId) {
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(
                "locations_cache", Context.MODE_PRIVATE);
        String cachedLocationsJSON = sharedPrefs.getString("CACHED_LOCATIONS" + walkId, NONE);
        List<PCLocation> list;
        if (!NONE.equalsIgnoreCase(cachedLocationsJSON)) {
            Type listType = new TypeToken<List<PCLocation>>() {}.getType();
            Gson gson = new Gson();
            list = gson.fromJson(cachedLocationsJSON, listType);
        } else {
            list = new ArrayList<PCLocation>();
        }
        return list;

    }

    /**
     * Relies on equals, so the first cached fix with the same coordinates, walk and accuracy is
     * dropped whatever its timestamp; the list is written back even when nothing matched.
     */
    public static void removeLocationFromCache(Context context, PCLocation location) {
        ArrayList<PCLocation> locations =
                new ArrayList<>(getCachedLocations(context, location.walkId));
        locations.remove(location);
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(
                "locations_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Gson gson = new Gson();
        String cachedLocationsJSON = gson.toJson(locations);
        editor.putString("CACHED_LOCATIONS" + location.walkId, cachedLocationsJSON);
        editor.commit();
    }

    /**
     * Reads, modifies and writes the whole list: the fix goes at the end, and duplicates are kept.
     */
    public static void saveLocationToCache(Context context, PCLocation location) {
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(
                "locations_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        List<PCLocation> locations = getCachedLocations(context, location.walkId);
        locations.add(location);
        Gson gson = new Gson();
        String jsonLocationToAppend = gson.toJson(locations);
        editor.putString("CACHED_LOCATIONS" + location.walkId, jsonLocationToAppend);
        editor.commit();
    }

    /**
     * Writes the sentinel instead of deleting the key, so the next read returns an empty list.
     */
    public static void clearCachedLocation(Context context, int walkId) {
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(
                "locations_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("CACHED_LOCATIONS" + walkId, NONE);
        editor.commit();
    }

    /**
     * Copies latitude, longitude and accuracy out of the platform Location, and keeps the
     * timestamp as the caller's string.
     */
    public PCLocation(Location l, int walkId, String timeStamp) {
        latitude = l.getLatitude();
        longitude = l.getLongitude();
        this.walkId = walkId;
        this.timeStamp = timeStamp;
        accuracy = l.getAccuracy();
    }

    public double latitude;

    public double longitude;

    public String timeStamp;

    public int walkId;

    public float accuracy;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getWalkId() {
        return walkId;
    }

    public void setWalkId(int walkId) {
        this.walkId = walkId;
    }

    /**
     * Compares latitude, longitude, walk id and accuracy; timeStamp plays no part.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual=true;
        if (this == o) isEqual=true;
        else if (o == null || getClass() != o.getClass()) isEqual=false;
        else {
            PCLocation that = (PCLocation) o;

            if (Double.compare(that.latitude, latitude) != 0) isEqual=false;
            else if (Double.compare(that.longitude, longitude) != 0) isEqual=false;
            else if (walkId != that.walkId) isEqual=false;
            else if (accuracy != that.accuracy) isEqual=false;
        }

        return isEqual;
    }

    /**
     * Mixes the same four fields as equals, truncating accuracy, e.g. 3.7f contributes 3; equal
     * objects still hash alike because equal accuracies truncate to the same int.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + walkId;
        result = 31 * result + (int) accuracy;
        return result;
    }

    /**
     * Parses both timestamps with the shared API parser on every call and orders them
     * chronologically; a string the parser rejects makes the call throw.
     */
    @Override
    public int compareTo(PCLocation another) {
        DateTime time = PetCheckApi.timeParse.parseDateTime(timeStamp);
        DateTime anotherTime = PetCheckApi.timeParse.parseDateTime(another.timeStamp);
        return time.compareTo(anotherTime);
    }
}
