/*
 * Runs the app's start screen and decides whether the SQLite database must be downloaded before
 * the main map screen opens. onCreate reads the app id and the stored local database hash, then
 * builds the helpers and the download receiver. checkDbUpdate compares that hash with the server
 * JSON: with no local hash it downloads unless patch expansion files exist, and with a local hash
 * it downloads only when the stored is_db_need_update flag is 1. The download path checks the
 * noInternet flag, the storage permission, whether the URL answers and free space, then registers
 * the receiver and starts the download. The other outcomes end in openMainScreen; serverJson and
 * noInternet should be set before checkDbUpdate runs.
 */
package com.beldario.appid1716.start;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1716.R;
import com.beldario.appid1716.activities.SearchGlActivity;
import com.beldario.appid1716.database.MarkersTable;
import com.beldario.appid1716.utils.StartHelper;
import com.beldario.appid1716.helper.DownloadHelper;
import com.beldario.appid1716.helper.FirebaseUtil;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MarkLogger;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.ProgressManager;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.objects.MyGeoPoint;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * @see StartJsonActivity
 */
public class StartInitActivity extends Activity {
    protected MyPreferencesManager preferences;
    protected FirebaseUtil analytics;

    protected StartHelper expansionFilesManager;
    protected ProgressManager progressManager;

    /**
     * Parsed server menu JSON; checkDbUpdate reads its "sqlite_hash" key, and a null value skips
     * the database check entirely.
     */
    protected org.json.simple.JSONObject serverJson;

    private ProgressBar progressBar;
    protected ProgressBar dbProgressBar;
    protected TextView dbProgressText;

    /**
     * Built once in onCreate; openMainScreen only adds extras to it before launching.
     */
    private Intent mainIntent;
    protected String appId = "";
    /**
     * Guard set by the first openMainScreen call so later callbacks (URL probe, no space, database
     * fallback) cannot launch or finish twice.
     */
    protected boolean mainStarted = false;

    /**
     * Registered only after the URL probe and free-space check pass; openMainScreen unregisters
     * it.
     */
    private StartDownloadReceiver downloadReceiver;
    public DownloadHelper downloadHelper;
    protected float dbSizeServer;

    protected TextView statusView;
    /**
     * Empty string means no database has been stored for this app id yet; that choice drives the
     * analytics event names, the download branch and the new/old extras.
     */
    protected String localSqliteHash = "";
    /**
     * Taken from serverJson; stays null when the key is absent, and saveSqliteHash persists it.
     */
    private String sqliteHashServer;
    /**
     * When true, checkUrlAndDownload skips the network probe and goes straight to the main screen.
     */
    protected boolean noInternet = false;

    public MarkLogger logger = new MarkLogger("StartInitActivity");

    private Helper storageHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new MyPreferencesManager(this);

        setContentView(R.layout.start);

        //(!) init analytics
        analytics = new FirebaseUtil();

        Settings settings = new Settings();
        appId = settings.getAppId(this);

        storageHelper = new Helper(this);

        // updateZipStatus is routed through runOnUiThread so the text view is only touched on the
        // UI thread; the null check matters because statusView is assigned later in onCreate than
        // this helper is created.
        expansionFilesManager = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(final String message) {
                StartInitActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (StartInitActivity.this.statusView != null) {
                            StartInitActivity.this.statusView.setText(String.format("Unzip: %s", message));
                        }
                    }
                });
            }
        };
        progressManager = new ProgressManager(this, preferences);
        progressBar = findViewById(R.id.start_progressBar);
        dbProgressBar = findViewById(R.id.start_progressBarDb);
        dbProgressText = findViewById(R.id.start_progressBarDb_int);

        mainIntent = new Intent(this, SearchGlActivity.class);
        statusView = findViewById(R.id.start_launchstatus);
        downloadHelper = new DownloadHelper(this);
        downloadReceiver = new StartDownloadReceiver(this, downloadHelper, preferences, analytics);

        // Hash key is per app id, e.g. app id "abc" gives "sqlite_hash_abc"; saveSqliteHash builds
        // the same key.
        String sqliteHashKey = "sqlite_hash_" + appId;
        localSqliteHash = preferences.loadStringPreferences(sqliteHashKey);
        // The receiver gets the old hash before any download can start.
        downloadReceiver.setOldHash(localSqliteHash);
    }

    /**
     * Проверяет необходимость обновления Бд.
     * @see #checkUrlAndDownload(float, String)
     */
    protected void checkDbUpdate() {
        Log.d("StartInitActivity", "Проверяем, что с БД");
        // Separate event names split first-time users (no local hash) from users who already have
        // a database.
        if (localSqliteHash.equals("")) analytics.logEvent("start_checkIsDbUpdateNeed", new Bundle());
        else analytics.logEvent("start_old_checkIsDbUpdateNeed", new Bundle());

        dbSizeServer = preferences.loadFloatPreferences("db_size_server");
        String sqliteUrl = new Settings().getSqliteUrl(this);

        if (serverJson == null) {
            Log.d("StartInitActivity", "Есть json, но нет БД");
            openMainScreen();
            return;
        }

        // sqliteHashServer is only overwritten when the key exists, so a missing key leaves it
        // null and the receiver gets no new hash.
        Object sqliteHashObject = serverJson.get("sqlite_hash");
        if (sqliteHashObject != null) sqliteHashServer = sqliteHashObject.toString();
        if (sqliteHashServer != null) downloadReceiver.setNewHash(sqliteHashServer);

        // No local hash: a first download, unless patch expansion files already supply the data.
        if (localSqliteHash.equals("")) {// без БД
            Log.d("StartInitActivity", "newUserCase");
            checkExpansionAndDownload(sqliteUrl);

        } else {// со старой БД
            // Only the value 1 triggers a re-download; any other stored value opens the main
            // screen with the existing database.
            int is_need_update = preferences.loadIntPreferences("is_db_need_update");
            if (is_need_update == 1) checkUrlAndDownload(dbSizeServer, sqliteUrl);
            else {
                Log.d("StartInitActivity", "oldHash: " + localSqliteHash);
                openMainScreen();
            }
        }
    }

    /**
     * Метод переключает на основной экран приложения {@link SearchGlActivity}.
     */
    protected void openMainScreen() {
        if (!mainStarted) {
            mainStarted = true;
            progressBar.setProgress(100);
            // Saved on every first call of this method, before the launch decision.
            preferences.saveIntPreferences("map_setting_type_user", 2);

            boolean is_need_easymap = getIntent().getBooleanExtra("is_need_easymap_activity", false);
            boolean refresh_map = getIntent().getBooleanExtra("refresh_map", false);
            mainIntent.putExtra("refresh_map", refresh_map);

            // The geo point is split into four plain extras (zoom, label, latitude, longitude) for
            // the main screen.
            Serializable coordinates = getIntent().getSerializableExtra("my_geo_point");
            if (coordinates != null) {
                MyGeoPoint tmpMyGeoPoint = (MyGeoPoint) coordinates;
                mainIntent.putExtra("zoom", tmpMyGeoPoint.getZoom());
                mainIntent.putExtra("label", tmpMyGeoPoint.getLabel());
                mainIntent.putExtra("latitude", tmpMyGeoPoint.getLatitude());
                mainIntent.putExtra("longitude", tmpMyGeoPoint.getLongitude());
            }

            // SearchGlActivity is started only when the caller asked for it; otherwise the
            // activity just finishes.
            if (is_need_easymap) {
                Log.d("StartInitActivity", "Start MainActivity");
                try {
                    mainIntent.putExtra("map_trigger", "offline_map");
                    if (localSqliteHash.equals("")) {
                        mainIntent.putExtra("is_new_from_start", true);
                    } else {
                        mainIntent.putExtra("is_old_from_start", true);
                    }
                    startActivity(mainIntent);
                    finish();
                } catch (IllegalArgumentException e) {
                    Log.e("StartInitActivity", e.getMessage() + "");
                }
            } else finish();

            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which happens whenever the download path was not reached.
            if (downloadReceiver != null) {
                try {
                    unregisterReceiver(downloadReceiver);
                } catch (IllegalArgumentException e) {
                    // ресивер не был зарегистрирован
                }
            }
        }
    }

    /**
     * Метод сохраняет {@link #sqliteHashServer} в настройки
     */
    private void saveSqliteHash() {
        // A null or empty server hash is never written, so a stored hash cannot be blanked;
        // clearing is_db_need_update to 0 stops the next start from downloading again.
        if (sqliteHashServer != null && !sqliteHashServer.equals("")) {
            String sqliteHashKey = "sqlite_hash_" + (new Settings().getAppId(this));
            preferences.saveStringPreferences(sqliteHashKey, sqliteHashServer);
            preferences.saveIntPreferences("is_db_need_update", 0);
        }
    }

    /**
     * Если patch-файлов расширения нет, качаем БД, иначе сохраняем хеш и открываем основной экран.
     */
    private void checkExpansionAndDownload(String sqliteUrl) {
        if (expansionFilesManager.getAPKExpansionFiles(StartHelper.PATCH).isEmpty()) {
            checkUrlAndDownload(dbSizeServer, sqliteUrl);
        } else {
            // Saving the hash here makes the next start take the existing-database branch in
            // checkDbUpdate.
            saveSqliteHash();
            openMainScreen();
        }
    }

    /**
     * Если приходится качать БД, то мы должны знать, есть ли доступ к интернету.
     * Если нет такого, то избежать падения.
     *
     * @see #downloadHelper
     * @see #downloadReceiver
     */
    protected void checkUrlAndDownload(final float dbSize, final String sqliteUrl) {
        Log.d("StartInitActivity", "sqliteUrl: " + sqliteUrl);
        // noInternet is set when the menu JSON could not be fetched, so no download is tried
        // offline.
        if (noInternet) {
            Log.d("StartInitActivity", "Skip downloading, bad internet connection");
            openMainScreen();
            return;
        }

        // Runtime permission checks exist only from API 23; if storage access is denied, the main
        // screen opens without a download or a permission request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                openMainScreen();
                return;
            }
        }

        if (sqliteUrl != null && !sqliteUrl.equals("")) {
            AsyncTask<String, Void, Boolean> checkDb = new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    return checkUrlExists(params);
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    onResult(aBoolean);
                }

                // Probes the URL with a plain GET; any non-2xx status or IOException yields false,
                // and closing the body releases the connection.
                protected Boolean checkUrlExists(String... params) {
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url(params[0])
                            .build();

                    try {
                        Response response = client.newCall(request).execute();
                        response.body().close();
                        return response.isSuccessful();
                    } catch (IOException e) {
                        return false;
                    }
                }

                protected void onResult(Boolean checkUrl) {
                    Log.d("StartInitActivity", "onPostExecute");
                    if (checkUrl) {
                        // Free space is checked against the expected database size; the toast
                        // divides that size twice by 1024, so 52428800 is shown as about 50 Mb.
                        boolean isHaveFreeSpace = storageHelper.isHaveFreeSpaceForDb(preferences);
                        if (!isHaveFreeSpace) {
                            Toast.makeText(StartInitActivity.this,
                                    "Error. No free space. You need: " + (storageHelper.getDbSize(preferences) / 1024 / 1024) + " Mb.",
                                    Toast.LENGTH_LONG).show();
                            openMainScreen();
                            analytics.logEvent("new_user_db_noFreeSpace", new Bundle());
                        } else {
                            // The receiver is registered just before the download starts so it
                            // catches the DownloadManager completion and notification-click
                            // broadcasts.
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                            intentFilter.addAction(android.app.DownloadManager.ACTION_NOTIFICATION_CLICKED);
                            registerReceiver(downloadReceiver, intentFilter);

                            continueDownload(dbSize, sqliteUrl);
                        }
                    } else openMainScreen();
                }
            };
            // THREAD_POOL_EXECUTOR runs the probe in parallel instead of queueing it behind other
            // AsyncTasks on the serial default executor.
            checkDb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sqliteUrl});
        } else {// нет адреса БД, открываем основной экран
            openMainScreen();
        }
    }

    private void continueDownload(float dbSize, final String sqliteUrl) {
        Log.d("StartInitActivity", "continueDownload");
        analytics.logEvent("new_user_db_continueDownload", new Bundle());

        try {
            logger.mark();
            // If startDownloadSQLite throws IllegalStateException, the main screen opens; the
            // progress views below are still shown.
            downloadHelper.startDownloadSQLite(sqliteUrl);
        } catch (IllegalStateException e) {
            Log.e("StartInitActivity", e.getMessage());
            openMainScreen();
        }

        // Slot 2 (the database download) matches the progress restarted in onResume.
        dbProgressBar.setVisibility(View.VISIBLE);
        dbProgressText.setVisibility(View.VISIBLE);
        progressManager.startProgress(dbProgressBar, dbProgressText, null, 2);
    }

    protected void setStatusText(String text) {
        statusView.setText(text);
    }

    /**
     * Fallback for when no menu JSON could be loaded: it lets the user into the app only if a
     * usable local markers table exists.
     */
    protected void checkDatabaseOnError() {
        analytics.logEvent("fatal_error", new Bundle());

        Settings settings = new Settings();
        String dbName = settings.getDbFileName(this, "StartInitActivity");
        MarkersTable markersTable = new MarkersTable(this, dbName);

        // проверяем существование таблицы с маркерами
        if (!markersTable.isTableExists()) {
            // With no markers table, an unchecked RuntimeException without a message is thrown.
            throw new RuntimeException();
        }
        // если таблица есть, то получаем все маркеры
        SparseArray<HashMap<String, String>> markers = markersTable.select(new String[]{"id"});
        markersTable.closeDatabase();
        // проверяем, что есть хотя бы один маркер
        if (markers.size() > 0 && !mainStarted) openMainScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress tracking for slot 2 runs only while the activity is visible; onPause stops it.
        progressManager.startProgress(dbProgressBar, dbProgressText, null, 2);
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }
}
