package jp.valdelix.sdk.common;

import android.content.SharedPreferences;

/**
 * A thin layer over the preferences it is given. Without preferences, reads give null or false
 * and writes are dropped.
 */
public class LocalStore {
    /**
     * Activity request codes must fit in 16 bits, so the counter wraps.
     */
    private static int requestCode = 0;

    /**
     * Null until setPreferences is called.
     */
    private SharedPreferences preferences = null;

    public static synchronized int nextRequestCode() {
        // Shared by all instances. It runs 1, 2, and so on up to 65535, then wraps to 0.
        requestCode = (requestCode + 1) & 0xffff;
        return requestCode;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getString(String key) {
        return preferences == null ? null : preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        if (preferences != null) {
            // commit writes synchronously, so a read straight after sees the value.
            preferences.edit().putString(key, value).commit();
        }
    }

    public void put(String key, boolean value) {
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).commit();
        }
    }

    public void remove(String key) {
        if (preferences != null) {
            preferences.edit().remove(key).commit();
        }
    }
}
