/*
 * Keeps the developer and user tokens as strings in a private SharedPreferences file, behind a
 * static instance built from the application context. Getters return null for a token never
 * stored, and setters save with apply, so the disk write happens asynchronously.
 */
package com.apple.android.music.playback.session;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthPreferences {

    private static volatile AuthPreferences INSTANCE;

    public static AuthPreferences getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AuthPreferences.class) {
                INSTANCE = new AuthPreferences(context.getApplicationContext());
            }
        }
        return INSTANCE;
    }

    private final SharedPreferences prefs;

    private AuthPreferences(Context context) {
        prefs = context.getSharedPreferences(
                "com.apple.android.music.auth_preferences", Context.MODE_PRIVATE);
    }

    public String getDeveloperToken() {
        return prefs.getString("developer-token", null);
    }

    public String getUserToken() {
        return prefs.getString("user-token", null);
    }

    /**
     * Reads through this instance see the new value at once, even before it reaches disk.
     */
    public void setDeveloperToken(String value) {
        prefs.edit().putString("developer-token", value).apply();
    }

    public void setUserToken(String value) {
        prefs.edit().putString("user-token", value).apply();
    }
}
