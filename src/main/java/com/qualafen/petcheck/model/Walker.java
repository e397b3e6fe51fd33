/*
 * Caches the walker profile as one Gson JSON string under WALKER_CACHE in the "petcheck"
 * SharedPreferences file. saveWalker overwrites the entry, getWalker decodes it, and removeWalker
 * replaces it with the NONE sentinel, so a read after a removal returns null.
 */
package com.qualafen.petcheck.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

public class Walker implements Serializable {

    /**
     * Sentinel meaning no walker is cached; it is also the default when the key has never been
     * written.
     */
    public static final String NONE = "none";

    public static final String WALKER_CACHE = "WALKER_CACHE";

    /**
     * Returns null when the stored string matches NONE ignoring case; otherwise it returns a fresh
     * object decoded from the JSON.
     */
    public static Walker getWalker(Context context) {
        Walker walker = null;
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(
                "petcheck", Context.MODE_PRIVATE);
        String walkerJSON = sharedPrefs.getString(WALKER_CACHE, NONE);
        if (!NONE.equalsIgnoreCase(walkerJSON)) {
            Type walkerType = new TypeToken<Walker>() {}.getType();
            Gson gson = new Gson();
            walker = gson.fromJson(walkerJSON, walkerType);
        }
        return walker;

    }

    /**
     * Replaces any earlier entry; commit writes synchronously before returning.
     */
    public static void saveWalker(Context context, Walker walkerInfo) {
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(
                "petcheck", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Gson gson = new Gson();
        String walkerJSON = gson.toJson(walkerInfo);
        editor.putString(WALKER_CACHE, walkerJSON);
        editor.commit();
    }

    public static void removeWalker(Context context) {
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(
                "petcheck", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(WALKER_CACHE, NONE);
        editor.commit();
    }

    public int walker_id;

    public String walker_first_name;

    public String walker_last_name;

    public int licensee_id;

    public String walker_image;

    public Walker(int walker_id, String walker_first_name, String walker_last_name,
            int licensee_id, String walker_image) {
        this.walker_id = walker_id;
        this.walker_first_name = walker_first_name;
        this.walker_last_name = walker_last_name;
        this.licensee_id = licensee_id;
        this.walker_image = walker_image;
    }

    /**
     * Leaves every field at its default: zero ids and null strings.
     */
    public Walker() {

    }
}
