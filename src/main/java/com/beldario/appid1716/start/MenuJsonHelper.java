/*
 * Saves the per-region settings JSON under a key bound to appId and copies chosen values into
 * preferences; loadJson reads the saved text back and falls back to the asset copy. Bad text and a
 * missing asset both come back as null, never as an exception. applyJson writes only keys present
 * in the JSON, so an absent key keeps its earlier preference value.
 */
package com.beldario.appid1716.start;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1716.helper.MyPreferencesManager;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The menu json of one app id: the settings the server gives for a region (database hash, size
 * and build date, offline map, map borders, ads). It is kept per app id ("menu_json_&lt;id&gt;"),
 * and applyJson copies its values into the preferences the app reads.
 * The copy in assets, "menu_&lt;id&gt;.json", stands in when the server cannot be reached.
 */
public class MenuJsonHelper {
    private static final String TAG = "MenuJsonHelper";
    /** Values copied as they are, under the same key. */
    private static final String[] STRING_KEYS = {"sqlite_url", "offline_map_url", "offline_map_name",
            "offline_map_file_size_v3", "map_border_left", "map_border_bottom", "map_border_right", "map_border_top",
            "is_app_paid", "def_lang", "is_show_ads", "admob_number", "admob_number_native_offline"};

    private final Context context;
    private final MyPreferencesManager preferences;
    /**
     * Part of every per-region key built here, so helpers for different ids keep separate copies.
     */
    private final String appId;

    public MenuJsonHelper(Context context, MyPreferencesManager preferences, String appId) {
        this.context = context;
        this.preferences = preferences;
        this.appId = appId;
    }

    /**
     * The start screen's json, from the server or the assets. Null (none at all) leaves the
     * stored settings as they are.
     */
    public void setJson(JSONObject json) {
        if (json != null) {
            processMenuJson(json);
        }
    }

    /**
     * Keeps a fetched json for this app id and applies it.
     */
    public void processMenuJson(JSONObject json) {
        // Replaces the whole earlier copy rather than merging with it; it is written before
        // applyJson, so loadJson returns this text.
        preferences.saveStringPreferences("menu_json_" + appId, json.toJSONString());
        applyJson(json);
    }

    /**
     * The json kept for this app id, else the one in assets; null when there is neither.
     */
    public Object loadJson() {
        String cached = preferences.loadStringPreferences("menu_json_" + appId);
        // An empty string, not null, marks that nothing was saved.
        if (cached.isEmpty()) {
            return loadFromAssets();
        }
        // A saved copy that no longer parses gives null here; the assets are not tried in that
        // case.
        return parse(cached);
    }

    /**
     * The json shipped in assets for this app id, or null.
     */
    public Object loadFromAssets() {
        try {
            // An absent asset throws IOException, which the catch below turns into null.
            InputStream in = context.getAssets().open("menu_" + appId + ".json");
            try {
                return parse(IOUtils.toString(in, "UTF-8"));
            } finally {
                // In finally so the stream is closed even when reading throws.
                in.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "No menu json in assets for " + appId);
            return null;
        }
    }

    private Object parse(String text) {
        try {
            // May return a JSONArray or a plain value, not only a JSONObject, so callers check the
            // type.
            return new JSONParser().parse(text);
        } catch (ParseException e) {
            Log.e(TAG, "Bad menu json: " + e);
            return null;
        }
    }

    /**
     * Copies the json into the preferences. "db_size_server" (bytes) is kept as a float,
     * "map_style" as an int, "db_build_date" (seconds) as "db_build_date_server_&lt;id&gt;". A
     * "sqlite_hash" that differs from the hash of the installed database sets "is_db_need_update"
     * to 1; it is cleared only when a new database is installed.
     */
    public void applyJson(JSONObject json) {
        for (String key : STRING_KEYS) {
            Object value = json.get(key);
            if (value != null) {
                // Stored as toString of the parsed value, e.g. a JSON true becomes "true" and 27.4
                // becomes "27.4".
                preferences.saveStringPreferences(key, value.toString());
            }
        }

        // "map_v4_<id>" "1": the map must be mapsforge version 4 (V4Helper.isMapMustV4).
        Object mapV4 = json.get("map_v4_" + appId);
        if (mapV4 != null) {
            preferences.saveStringPreferences("map_v4_" + appId, mapV4.toString());
        }

        Object dbSize = json.get("db_size_server");
        if (dbSize != null) {
            try {
                // Parsed from the string form, so a number or a numeric string both work; bad text
                // is logged and the old size kept.
                preferences.saveFloatPreferences("db_size_server", Float.parseFloat(dbSize.toString()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "db_size_server: " + dbSize);
            }
        }

        Object mapStyle = json.get("map_style");
        if (mapStyle != null) {
            try {
                // A decimal such as 2.0 fails parseInt and is skipped; 2 is stored.
                preferences.saveIntPreferences("map_style", Integer.parseInt(mapStyle.toString()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "map_style: " + mapStyle);
            }
        }

        Object buildDate = json.get("db_build_date");
        if (buildDate != null) {
            preferences.saveStringPreferences("db_build_date_server_" + appId, buildDate.toString());
        }

        Object serverHash = json.get("sqlite_hash");
        String localHash = preferences.loadStringPreferences("sqlite_hash_" + appId);
        // Set only when both hashes exist and differ: local "hash-1" with server "hash-2" sets 1,
        // while an empty local hash (none installed) never does.
        if (serverHash != null && !localHash.isEmpty() && !localHash.equals(serverHash.toString())) {
            preferences.saveIntPreferences("is_db_need_update", 1);
        }
        Log.d(TAG, "Menu json applied for " + appId);
    }
}
