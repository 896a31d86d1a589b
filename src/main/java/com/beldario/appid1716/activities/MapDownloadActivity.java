/*
 * Adds offline-map downloading to the map screen. A toolbar with a download button, a size label
 * and a progress bar is shown unless storage permission is granted and the .map file already
 * exists. startDownload picks one of three paths: open the existing map, copy it from the OBB file
 * in the background, or start a system DownloadManager download of the zip, handled by a receiver
 * registered on the application context. Progress polling runs between onResume and onPause, and
 * onResume also unzips a zip that has fully arrived. Refusing storage permission leads to a dialog
 * with help links.
 */
package com.beldario.appid1716.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.LifecycleListener;
import com.beldario.appid1716.helper.DownloadHelper;
import com.beldario.appid1716.helper.MarkLogger;
import com.beldario.appid1716.helper.ProgressManager;
import com.beldario.appid1716.helper.UnZipHelper;
import com.beldario.appid1716.helper.UnzipReceiver;
import com.beldario.appid1716.helper.V4Helper;
import com.beldario.appid1716.map_module.MapsforgeDownloadReceiver;
import com.beldario.appid1716.map_module.UnZipService;
import com.beldario.appid1716.menu.DownloadButton;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Загрузка файла карты.
 */
public abstract class MapDownloadActivity extends DrawerMapActivity implements LifecycleListener {
    public MarkLogger logger = new MarkLogger("DownloadGlActivity");
    protected DownloadHelper downloadHelper;
    private ProgressBar progressBar;
    private ProgressManager progressManager;
    private LinearLayout downloadToolbar;
    private UnzipReceiver unzipReceiver;
    /**
     * A new receiver is created and registered for each network download started in startDownload.
     */
    private MapsforgeDownloadReceiver mapsforgeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because it sets the content view and the helpers used here.
        // The unzip receiver registered here is unregistered in onDestroy. updateDownloadViews
        // comes last, after all views are found.
        super.onCreate(savedInstanceState);
        downloadToolbar = findViewById(R.id.open_gl_download_toolbar);
        downloadButton = findViewById(R.id.open_gl_download_btn);
        progressBar = findViewById(R.id.open_gl_download_pb);
        downloadButton.setBackGround(mapStyle);
        downloadButton.setOnMapDownload(this);
        progressManager = new ProgressManager(this, preferences);
        downloadHelper = new DownloadHelper(this);
        final IntentFilter filter = new IntentFilter("com.beldario.supermap.downloadfinished");
        unzipReceiver = new UnzipReceiver(this);
        registerReceiver(unzipReceiver, filter);
        updateDownloadViews();
    }

    /**
     * The directory handed to the click listener, folder + region + "-gh/", is the same one that
     * getOfflineMapPath reads the .map file from.
     */
    public void prepareDownloadButton() {
        Log.d("DownloadGlActivity", "readyToDownload");
        Log.d("DownloadGlActivity", "isObbMapExist: " + mapFileChecker.isObbMapExist());
        Log.d("DownloadGlActivity", "checkIsMapExists: " + mapFileChecker.checkIsMapExists());
        downloadButton.setType(DownloadButton.START_DOWNLOAD, 0, mapFileChecker.isObbMapExist(),
            mapFileChecker.checkIsMapExists());
        progressBar.setProgress(0);
        final String region = getOfflineMapName();
        final File destinationDirectory = new File(helper.getMobotexFolder() + region + "-gh/");
        downloadButton.setMyOnClickListener(this, destinationDirectory);
    }

    /**
     * Because of short-circuiting, the file is not checked without storage permission, and the
     * toolbar is then shown.
     */
    @Override
    public void updateDownloadViews() {
        Log.d("DownloadGlActivity", "checkBtn");
        if (hasStoragePermission() && isOfflineMapDownloaded()) {
            Log.d("DownloadGlActivity", "Offline map exist");
            downloadToolbar.setVisibility(View.GONE);
        } else {
            Log.d("DownloadGlActivity", "Offline map NOT exist");
            showMapSize();
            downloadToolbar.setVisibility(View.VISIBLE);
            prepareDownloadButton();
        }
    }

    /**
     * A background thread waits 1 s, then posts the current unzip entry name to statusText every
     * second. It stops when the name is "" (checked at the top of each pass) or equals NO_SPACE
     * (checked after each post). Interruption and other exceptions are logged and end the thread.
     */
    public void startUnzipProgressWatcher() {
        Log.d("Test", "Start 1");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Test", "Start 2");
                try {
                    Thread.sleep(1000);
                    do {
                        if (UnZipService.entryName.equals("")) return;
                        Log.d("Test", "entryName: " + UnZipService.entryName);
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (statusText != null) {
                                    statusText.setText(String.format("Unzip: %s", UnZipService.entryName));
                                }
                            }
                        });
                    } while (!UnZipService.entryName.equals(UnZipService.NO_SPACE));
                } catch (Exception e) {
                    Log.e("DownloadGlActivity", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Stored size is in bytes; dividing by 1048576 gives MiB, so "52428800" shows "50.00 Mb". An
     * unparseable value shows a toast and "0.00 Mb". The decimal separator follows the default
     * locale.
     */
    private void showMapSize() {
        final String size = preferences.loadStringPreferences("offline_map_file_size_v3");
        float fsize = 0;
        try {
            fsize = Float.parseFloat(size);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Map size error", Toast.LENGTH_SHORT).show();
        }
        fsize = fsize / 1048576;
        String text = String.format("%.2f", fsize) + " Mb";
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * The current map view is cleared and destroyed before any new map is opened.
     */
    private void clearMapLayers() {
        if (mapContainer != null) mapContainer.destroyDrawingCache();
        if (mapView != null) {
            mapView.layers().clear();
            mapView.destroy();
        }
    }

    /**
     * Request code 544 must match onRequestPermissionsResult, which calls this method again once
     * permission is granted. The map on disk is checked first, then the OBB copy, and only then a
     * network download.
     */
    @Override
    public void startDownload() {
        Log.d("DownloadGlActivity", "startDownload");
        if (!checkStoragePermission(544)) return;
        clearMapLayers();
        if (isOfflineMapDownloaded()) {
            openMap(getOfflineMapPath());
            updateDownloadViews();
        } else if (mapFileChecker.isObbMapExist()) {
            copyMapAsync();
        } else {
            final String mapName = getOfflineMapName();
            mapsforgeReceiver = new MapsforgeDownloadReceiver(this, downloadHelper, mapName);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            getApplicationContext().registerReceiver(mapsforgeReceiver, intentFilter);
            final String url = getDownloadUrl();
            Log.d("DownloadGlActivity", "url: " + url);
            // Passes the expected size, the versioned URL and "<region>.zip" as the file name;
            // progress is shown only when beginDownload returns true.
            if (downloadHelper.beginDownload(getMapFileSize(), url,
                mapName + ".zip", 0, true)
                ) {
                showDownloadProgress();
            }
        }
    }

    /**
     * The copy runs on the thread pool; onPostExecute then opens the map and refreshes the toolbar
     * on the UI thread.
     */
    private void copyMapAsync() {
        Log.d("DownloadGlActivity", "copyMapAsync");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mapFileChecker.copyMap();
                return null;
            }
            protected void onPostExecute(Void result) {
                openMap(getOfflineMapPath());
                updateDownloadViews();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces every ".zip" in the stored URL with "-v4.zip" or "-v3.zip", depending on the app
     * id; for example ".../x.zip" becomes ".../x-v3.zip".
     */
    private String getDownloadUrl() {
        String mapUrl = preferences.loadStringPreferences("offline_map_url");
        if (V4Helper.isMapMustV4(appId)) {
            mapUrl = mapUrl.replace(".zip", "-v4.zip");
        } else {
            mapUrl = mapUrl.replace(".zip", "-v3.zip");
        }
        return mapUrl;
    }

    @Override
    public void cancelDownload() {
        progressManager.stopProgress();
        downloadHelper.stopDownload(0);
    }

    @Override
    SparseArray<HashMap<String, String>> getShownMarkers() {
        return null;
    }

    /**
     * Uses the same index 0 as the download and switches the button to its cancel state.
     */
    public void showDownloadProgress() {
        progressManager.startProgress(progressBar, null, downloadButton, 0);
        downloadButton.setType(DownloadButton.CANCEL, 0, false, false);
    }

    @Override
    public void onResume() {
        Log.d("DownloadGlActivity", "onResume");
        super.onResume();
        // The views are refreshed first, then polling restarts (it stops in onPause), then a
        // finished zip is unzipped if one is waiting.
        updateDownloadViews();
        progressManager.startProgress(progressBar, null, downloadButton, 0);
        unzipIfReady();
    }

    /**
     * Unzips when the downloading flag equals the map-present result and the zip's length equals
     * the stored size. For example, no download running, no .map file, and a 52428800-byte zip
     * with a stored "52428800" leads to an unzip.
     */
    private void unzipIfReady() {
        final String region = getOfflineMapName();
        final File file = new File(helper.getMobotexFolder() + region + ".zip");
        if (progressManager.downloading == isOfflineMapDownloaded()
                && file.exists() && file.length() == getMapFileSize()) {
            final UnZipHelper unZipHelper = new UnZipHelper();
            unZipHelper.unzipFile(this, file, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; the null check covers an onCreate that ended
        // before the receiver was created.
        if (unzipReceiver != null) {
            this.unregisterReceiver(unzipReceiver);
        }
    }

    /**
     * A null, empty or unparseable stored size gives 0, so unzipIfReady then matches only an empty
     * zip file.
     */
    private float getMapFileSize() {
        String size = preferences.loadStringPreferences("offline_map_file_size_v3");
        float fileSize = 0;
        if (size != null && !size.equals("")) {
            try {
                fileSize = Float.parseFloat(size);
            } catch (NumberFormatException e) {
                // not a number, size stays 0
            }
        }
        return fileSize;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same request code as in startDownload. When permission is granted, startDownload runs
        // again. When it is refused, a non-cancelable dialog offers a FAQ page in Russian or
        // English, depending on the device language.
        if (requestCode == 544) {
            // An empty grantResults array, as when the request is interrupted, is handled as a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onStorageGranted();
                startDownload();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("No permission to read external storage.");
                builder.setPositiveButton(
                    "Help",
                    (dialog, which) -> {
                        if (Locale.getDefault().getLanguage().equals("ru")) {
                            BrowserHelper.openUrl(this,"http://maps-vendor.example/ru/site/faq");
                        } else {
                            BrowserHelper.openUrl(this,"http://maps-vendor.example/en/site/faq");
                        }
                    }
                );
                builder.setNegativeButton("OK",   (dialog, which) -> {});
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

}
