/*
 * Thin wrappers over the default SharedPreferences. Every save uses apply, so the write happens in
 * the background, but a read right after it already sees the new value in memory.
 */
package com.beldario.appid1716.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's preferences (the default shared preferences). Missing values read "", 0, false or
 * null (string sets).
 */
public class MyPreferencesManager {
    private final SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String loadStringPreferences(String key) {
        // An empty string and a missing key read the same, so callers test for "" to mean unset.
        return preferences.getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int loadIntPreferences(String key) {
        return preferences.getInt(key, 0);
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public float loadFloatPreferences(String key) {
        // A missing key gives 0, so callers such as Helper.getDbSize cannot tell unset from zero.
        return preferences.getFloat(key, 0);
    }

    public void saveFloatPreferences(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public boolean loadBooleanPreferences(String key) {
        return preferences.getBoolean(key, false);
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns a copy, so callers may change it and save it back.
     */
    public Set<String> loadStringSet(String key) {
        Set<String> set = preferences.getStringSet(key, null);
        // The set from getStringSet must not be modified, hence the copy. A missing set stays null
        // rather than becoming empty.
        return set == null ? null : new HashSet<>(set);
    }

    public void saveStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }
}
