/*
 * Process-wide singleton around the default shared preferences, built once from the application
 * context. Latitude and longitude are kept as two separate string keys.
 */
package com.caltevio.playerlib.util.Gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The last known position, kept in the app's shared preferences as text.
 */
public class SharedPreManager {
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    private static SharedPreManager instance;
    private final SharedPreferences preferences;

    private SharedPreManager(Context context) {
        // The application context is used so the singleton does not keep the first caller's
        // activity alive.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized SharedPreManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreManager(context);
        }
        return instance;
    }

    public String getLatitude() {
        // Returns an empty string, not null, until a latitude has been stored.
        return preferences.getString(KEY_LATITUDE, "");
    }

    public void setLatitude(String latitude) {
        // apply writes to disk in the background, but the next get already sees the new value.
        preferences.edit().putString(KEY_LATITUDE, latitude).apply();
    }

    public String getLongitude() {
        return preferences.getString(KEY_LONGITUDE, "");
    }

    public void setLongitude(String longitude) {
        preferences.edit().putString(KEY_LONGITUDE, longitude).apply();
    }
}
