/*
 * Gathers small lookups that read a platform service, the preferences or the installed database on
 * every call, with nothing cached. The offline-map checks work with DownloadHelper:
 * getOfflineMapName strips ".zip" from offline_map_name, and isMapHaveUpdate reads the size
 * DownloadHelper stored under sizeKey for that name. getDbUpdateSeconds opens a VersionTable on
 * the database file that Settings names and always closes it before returning.
 */
package com.beldario.appid1716.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.SparseArray;
import android.util.TypedValue;

import com.beldario.appid1716.database.VersionTable;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Storage, network and language facts the screens and services ask for.
 */
public class Helper {
    /** Languages the content comes in; others read English. */
    private static final List<String> LANGUAGES =
            Arrays.asList("en", "de", "es", "fr", "it", "ja", "ko", "pt", "ru", "zh");

    private final Context context;
    private final MyPreferencesManager preferences;

    public Helper(Context context) {
        this.context = context;
        this.preferences = new MyPreferencesManager(context);
    }

    /**
     * The folder of downloaded maps, pictures and flags, e.g. "/sdcard/mobotex/".
     */
    public String getMobotexFolder() {
        // Ends with a slash, so callers append file names directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobotex/";
    }

    public boolean isInternetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // False when there is no connectivity service or no active network.
        return info != null && info.isConnected();
    }

    /**
     * The language of the content: the one chosen in the settings ("user_lang_pref"), else the
     * device language, else "en".
     */
    public String getPersistLang() {
        String lang = preferences.loadStringPreferences("user_lang_pref");
        // An empty preference falls back to the device language. For example, "de" on a German
        // device stays "de", while "nl" reads "en".
        if (lang.isEmpty()) lang = Locale.getDefault().getLanguage();
        return LANGUAGES.contains(lang) ? lang : "en";
    }

    public float dipToPixel(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The database size in bytes the menu json announced ("db_size_server").
     */
    public long getDbSize(MyPreferencesManager preferences) {
        // The float preference is truncated to whole bytes, and a missing value gives 0.
        return (long) preferences.loadFloatPreferences("db_size_server");
    }

    public boolean isHaveFreeSpaceForDb(MyPreferencesManager preferences) {
        // With no announced size, any free space passes.
        return getFreeSpaceOnStorage() > getDbSize(preferences);
    }

    public long getTotalSpaceOnStorage() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }

    /**
     * Package-private; DownloadHelper.beginDownload uses it for its space check.
     */
    long getFreeSpaceOnStorage() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    /**
     * The build time (seconds) of the installed database: its "version" row; 0 without one.
     */
    public long getDbUpdateSeconds() {
        VersionTable table = new VersionTable(context, new Settings().getDbFileName(context, "Helper"));
        long seconds = 0;
        // Only an existing version table is read, and the database is closed afterwards on every
        // path.
        if (table.isTableExistsWithoutCreating()) {
            SparseArray<HashMap<String, String>> rows = table.select(new String[]{"sqlite"});
            // Only the first row counts, and a non-numeric value reads as 0, like a missing one.
            if (rows.size() > 0 && rows.get(0).get("sqlite") != null) {
                try {
                    seconds = Long.parseLong(rows.get(0).get("sqlite"));
                } catch (NumberFormatException e) {
                    seconds = 0;
                }
            }
        }
        table.closeDatabase();
        return seconds;
    }

    /**
     * True when the offline map is on disk and the server's map archive now has another size than
     * the one it was downloaded with (DownloadHelper records that size per map).
     */
    public boolean isMapHaveUpdate() {
        String name = getOfflineMapName();
        File map = new File(getOfflineMapPath());
        String downloadedSize = preferences.loadStringPreferences(DownloadHelper.sizeKey(name));
        String serverSize = preferences.loadStringPreferences("offline_map_file_size_v3");
        // Any missing piece means no update: no map name, no map file, or no recorded size on
        // either side.
        if (name.isEmpty() || !map.exists() || downloadedSize.isEmpty() || serverSize.isEmpty()) return false;
        try {
            // The sizes are compared as floats, so "1.0E8" and "100000000" match.
            return Float.parseFloat(downloadedSize) != Float.parseFloat(serverSize);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The offline map's region: "offline_map_name" without ".zip", as MapBaseActivity reads it. */
    public String getOfflineMapName() {
        // For example, "city.zip" gives "city".
        return preferences.loadStringPreferences("offline_map_name").replaceAll(".zip", "");
    }

    /** &lt;mobotex&gt;/&lt;region&gt;-gh/&lt;region&gt;.map, as MapBaseActivity builds it. */
    public String getOfflineMapPath() {
        String region = getOfflineMapName();
        // For example, region "city" gives <folder>city-gh/city.map.
        return getMobotexFolder() + region + "-gh/" + region + ".map";
    }
}
