/*
 * Resolves the current app id and the location of the main database from stored preferences.
 * getAppId falls back to DEFAULT_APP_ID while no region is chosen. getDbFileName asks StartHelper
 * for the downloaded database's path and uses it only when that file exists; otherwise it returns
 * the bare fallback name. isDbPath tells callers which of the two forms they got.
 */
package com.beldario.appid1716.helper;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1716.utils.StartHelper;

import java.io.File;

/**
 * Which app (region) runs and where its data lives.
 */
public class Settings {
    private static final String TAG = "Settings";
    /** This app's own id, used until a region is chosen in the binder ("APP_ID"). */
    public static final String DEFAULT_APP_ID = "1716";

    public String getAppId(Context context) {
        String appId = new MyPreferencesManager(context).loadStringPreferences("APP_ID");
        // An empty stored value, as before any region is picked, gives the default id.
        return appId.isEmpty() ? DEFAULT_APP_ID : appId;
    }

    /**
     * The main database: the full path of the downloaded patch file when it exists, otherwise
     * the bare name of getDbFileNameIfDbNotExisting.
     *
     * @param tag the caller, for the log
     */
    public String getDbFileName(Context context, String tag) {
        // The anonymous subclass only has to supply updateZipStatus. Nothing is unzipped here, so
        // its body stays empty and only the path is used.
        String path = new StartHelper(context, getAppId(context), new MyPreferencesManager(context)) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath();
        // A directory, or no file at all, at that path falls back to the bare name.
        String dbFileName = new File(path).isFile() ? path : getDbFileNameIfDbNotExisting(context);
        Log.d(TAG, tag + ": " + dbFileName);
        return dbFileName;
    }

    /**
     * The name in the app's databases directory used while no database was downloaded.
     */
    public String getDbFileNameIfDbNotExisting(Context context) {
        return "main.sqlite";
    }

    /**
     * The database address the menu json gave ("sqlite_url"); "" when there is none.
     */
    public String getSqliteUrl(Context context) {
        return new MyPreferencesManager(context).loadStringPreferences("sqlite_url");
    }

    public static String getCenterMenuUrl(String appId) {
        return "http://data.mapvendor.example/api/GetDetailsJ?appId=" + appId + "&v=2";
    }

    /**
     * True for a full path, false for a bare file name.
     */
    public static boolean isDbPath(String dbFileName) {
        // Example: a path such as "/data/databases/main.sqlite" gives true, while "main.sqlite"
        // and null give false.
        return dbFileName != null && dbFileName.contains(File.separator);
    }
}
