/*
 * Keeps three boolean preferences, all true by default, as one Gson JSON string under the key
 * "settings" in the private "petcheck" SharedPreferences file. Reading returns a new default
 * object when nothing is stored. Saving replaces the whole stored JSON with the serialized object.
 */
package com.qualafen.petcheck.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

public class UserSettings implements Serializable {
  private static final String SETTINGS_CACHE = "settings";
  private static final String NONE = "none";

  public Boolean countUp = true;
  public Boolean notificationVibrateEndOfWalk = true;
  public Boolean notificationSoundEndOfWalk = true;

  public static UserSettings getUserSettings(Context context) {
    // The application context is used, so every caller reads the same preferences file.
    SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(
        "petcheck", Context.MODE_PRIVATE);

    String jsonString = sharedPreferences.getString(SETTINGS_CACHE, NONE);
    UserSettings userSettings;

    // "none" is the fallback returned when the key is absent, and it is compared
    // case-insensitively. Any other stored string is parsed as JSON.
    if (!NONE.equalsIgnoreCase(jsonString)) {
      Type type = new TypeToken<UserSettings>() {
      }.getType();
      userSettings = new Gson().fromJson(jsonString, type);
    } else {
      userSettings = new UserSettings();
    }
    return userSettings;
  }

  public static void saveUserSettings(Context context, UserSettings userSettings) {
    SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(
        "petcheck", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(SETTINGS_CACHE, new Gson().toJson(userSettings));
    // commit writes synchronously and returns a success flag that this method does not check.
    editor.commit();
  }
}
