package com.beldario.appid1716.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's preferences (the default shared preferences). Missing values read "", 0, false or
 * null (string sets). A value stored as another type is converted: loadStringPreferences gives
 * any value as text, the number loaders parse text.
 */
public class MyPreferencesManager {
    private final SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private Object load(String key) {
        return preferences.getAll().get(key);
    }

    private double loadNumber(String key) {
        Object value = load(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String loadStringPreferences(String key) {
        Object value = load(key);
        return value == null ? "" : value.toString();
    }

    public void saveStringPreferences(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int loadIntPreferences(String key) {
        return (int) loadNumber(key);
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public float loadFloatPreferences(String key) {
        return (float) loadNumber(key);
    }

    public void saveFloatPreferences(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public boolean loadBooleanPreferences(String key) {
        Object value = load(key);
        return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value));
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns a copy, so callers may change it and save it back.
     */
    public Set<String> loadStringSet(String key) {
        Set<String> set = preferences.getStringSet(key, null);
        return set == null ? null : new HashSet<>(set);
    }

    public void saveStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }
}
