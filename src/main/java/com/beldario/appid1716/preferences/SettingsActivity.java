/*
 * Drives the offline-map section of the settings screen. onResume rebuilds the views from disk and
 * download state and starts ProgressManager polling for slot 0; onPause stops it. The
 * DownloadButton calls back into startDownload, cancelDownload and updateDownloadViews through
 * LifecycleListener. startDownload first secures storage permission, retrying from
 * onRequestPermissionsResult. It then starts the download and registers a
 * MapsforgeDownloadReceiver on the application context, so completion is handled even after this
 * screen has closed.
 */
package com.beldario.appid1716.preferences;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.activities.BaseActivity2;
import com.beldario.appid1716.callbacks.LifecycleListener;
import com.beldario.appid1716.helper.DownloadHelper;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MyContextWrapper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.ProgressManager;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.helper.V4Helper;
import com.beldario.appid1716.map_module.MapsforgeDownloadReceiver;
import com.beldario.appid1716.menu.DownloadButton;
import com.beldario.appid1716.theme.BackgroundColorProvider;

import java.io.File;

/**
 * Settings: the offline map, with its size and a button to download, cancel or delete it (download
 * slot 0, as on the map screen). Opened from the drawer and from the update notification
 * ("is_from_service").
 */
public class SettingsActivity extends BaseActivity2 implements LifecycleListener {
    /** Request code of the storage permission asked before a download. */
    private static final int STORAGE_REQUEST = 545;
    public DownloadButton offlineMapButton;
    private TextView statusText;
    private ProgressBar progressBar;
    private Helper helper;
    private DownloadHelper downloadHelper;
    private ProgressManager progressManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // A stored "user_lang_pref" switches the screen to that language. It has to be applied
        // here, because resources are resolved from the base context before onCreate; an empty
        // value keeps the system language.
        String appLocale = new MyPreferencesManager(newBase).loadStringPreferences("user_lang_pref");
        if (!appLocale.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, appLocale));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void setTag() {
        TAG = "SettingsActivity";
    }

    @Override
    public void setActionBarTitle() {
        getSupportActionBar().setTitle(getString(R.string.settings));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        helper = new Helper(this);
        downloadHelper = new DownloadHelper(this);
        progressManager = new ProgressManager(this, myPreferencesManager);
        statusText = findViewById(R.id.settings_offline_map_status);
        progressBar = findViewById(R.id.settings_offline_map_pb);
        offlineMapButton = findViewById(R.id.settings_offline_map_btn);
        offlineMapButton.setBackGround(new BackgroundColorProvider(this).getColor());
        offlineMapButton.setOnMapDownload(this);
        // The delete state removes <mobotex folder><map name>-gh/; for a map named "france" that
        // is <folder>france-gh/.
        offlineMapButton.setMyOnClickListener(this, new File(helper.getMobotexFolder() + helper.getOfflineMapName() + "-gh/"));
        // Only launches that came from the notification are reported.
        if (getIntent().getBooleanExtra("is_from_service", false)) {
            sendEvent("notification", "open", "settings");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views are rebuilt on every resume, so a download that finished or a map deleted
        // while the screen was away is shown correctly.
        updateOfflineMapViews();
        // Slot 0 here matches the slot that beginDownload and stopDownload use in this class.
        progressManager.startProgress(progressBar, null, offlineMapButton, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while the screen is hidden; onResume restarts it.
        progressManager.stopProgress();
    }

    /**
     * Shows the map's name and size, whether a newer map is on the server, and the button state:
     * "delete" once the map (or its complete zip, before unpacking) is on disk, "cancel" while it
     * downloads, else "startDownload".
     */
    public void updateOfflineMapViews() {
        boolean downloading = progressManager.isDownloading(0);
        final String region = helper.getOfflineMapName();
        File zip = new File(helper.getMobotexFolder() + region + ".zip");
        // A zip counts only when its byte length equals the size stored in preferences, so a
        // partially written zip does not switch the button to delete.
        boolean zipComplete = zip.exists() && zip.length() == getMapFileSize();
        // Disk state wins over download state: a finished map shows delete even if slot 0 still
        // reports downloading.
        if (new File(helper.getOfflineMapPath()).exists() || zipComplete) {
            offlineMapButton.setType(DownloadButton.DELETE, 100, false, true);
        } else if (downloading) {
            // setState keeps the progress the button already had, which ProgressManager keeps
            // updating.
            offlineMapButton.setState(DownloadButton.CANCEL);
        } else {
            offlineMapButton.setType(DownloadButton.START_DOWNLOAD, 0, false, false);
        }
        progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        // Converts bytes to megabytes: a stored size of 52428800 shows as "<region>, 50.00 Mb".
        // %.2f uses the default locale, so the decimal separator can be a comma.
        String text = String.format("%s, %.2f Mb", region, getMapFileSize() / 1048576);
        if (helper.isMapHaveUpdate()) {
            text += "\n" + getString(R.string.new_offline_map_is_available);
        }
        statusText.setText(text);
    }

    /** The button's "startDownload": downloads the map zip into the mobotex folder. */
    @Override
    public void startDownload() {
        // Only Android 6 and later grant permissions at run time; earlier versions rely on the
        // manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
            // The download restarts from onRequestPermissionsResult once permission is granted; a
            // denial leaves the button as it was.
            return;
        }
        final String mapName = helper.getOfflineMapName();
        final String url = getDownloadUrl();
        Log.d(TAG, "download " + url);
        // The receiver and progress polling start only when beginDownload reports success; a false
        // answer leaves the views unchanged.
        if (downloadHelper.beginDownload(getMapFileSize(), url, mapName + ".zip", 0, true)) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            // The receiver unregisters itself from the application context when the download ends.
            getApplicationContext().registerReceiver(
                    new MapsforgeDownloadReceiver(this, downloadHelper, mapName), intentFilter);
            // Progress 0 with cancel shows the plain cancel label until the first poll arrives.
            offlineMapButton.setType(DownloadButton.CANCEL, 0, false, false);
            progressBar.setVisibility(View.VISIBLE);
            progressManager.startProgress(progressBar, null, offlineMapButton, 0);
        }
    }

    /** The button's "cancel". */
    @Override
    public void cancelDownload() {
        // Polling stops first so it does not redraw progress for a download being removed. The
        // button then calls updateDownloadViews to rebuild the state.
        progressManager.stopProgress();
        downloadHelper.stopDownload(0);
    }

    /** After a cancel or delete. */
    @Override
    public void updateDownloadViews() {
        updateOfflineMapViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request with a granted first result restarts the download.
        if (requestCode == STORAGE_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDownload();
        }
    }

    private float getMapFileSize() {
        try {
            // A stored value that does not parse, such as an empty string, gives 0 and shows as
            // 0.00 Mb.
            return Float.parseFloat(myPreferencesManager.loadStringPreferences("offline_map_file_size_v3"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getDownloadUrl() {
        String mapUrl = myPreferencesManager.loadStringPreferences("offline_map_url");
        String appId = new Settings().getAppId(this);
        // Every ".zip" in the URL is replaced. For example, ".../region.zip" becomes
        // ".../region-v4.zip" for apps V4Helper marks, otherwise ".../region-v3.zip"; a URL
        // without ".zip" is used as stored.
        return mapUrl.replace(".zip", V4Helper.isMapMustV4(appId) ? "-v4.zip" : "-v3.zip");
    }
}
