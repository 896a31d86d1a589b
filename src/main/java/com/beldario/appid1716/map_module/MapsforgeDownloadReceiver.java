/*
 * Handles the DownloadManager's completion broadcast for the map archive whose id DownloadHelper
 * holds at index 0. On success it updates the settings screen's map button, starts the unzip
 * progress watcher on the download screen, and launches UnZipService with the map file name. On
 * any other status it shows the no-space message and, on the download screen, cancels the download
 * and refreshes the views. Both outcomes unregister the receiver from the application context, so
 * one receiver handles one completion.
 */
package com.beldario.appid1716.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1716.R;
import com.beldario.appid1716.activities.MapDownloadActivity;
import com.beldario.appid1716.helper.DownloadHelper;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.menu.DownloadButton;
import com.beldario.appid1716.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the three-argument constructor sets the activity, helper and file name that onReceive
 * dereferences.
 */
public class MapsforgeDownloadReceiver extends BroadcastReceiver {

    final String LOG_TAG = "MapsforgeReceiver";
    /**
     * Passed on unchanged to UnZipService as the "mapFileName" extra.
     */
    String mapFileName;

    Activity activity;
    DownloadHelper downloadHelper;

    public MapsforgeDownloadReceiver() {
    }

    public MapsforgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName = mapFileName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "ACTION");
        // The finished download's id that the broadcast carries is not read; the query below looks
        // up the helper's stored id instead.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(LOG_TAG, "Download complete");
            DownloadManager.Query query = new DownloadManager.Query();
            // Only the download id at index 0 of the helper is queried.
            long enqueue = downloadHelper.getEnqueue(0);
            Log.d(LOG_TAG, "enqueue= " + enqueue);
            query.setFilterById(enqueue);

            Cursor cursor = downloadHelper.getDownloadManager().query(query);
            // With an empty cursor only an event is logged, and the receiver stays registered.
            if (cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d(LOG_TAG, "columnIndex= " + columnIndex);
                // Only STATUS_SUCCESSFUL counts as success.
                if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {

                    sendEvent("end download success");

                    Settings settings = new Settings();
                    String appId = settings.getAppId(context);

                    // On the settings screen the offline map button switches to its delete state
                    // at 100.
                    if (this.activity instanceof SettingsActivity) {
                        SettingsActivity settingsActivity = ((SettingsActivity) activity);
                        if (settingsActivity.offlineMapButton != null) {
                            settingsActivity.offlineMapButton.setType(DownloadButton.DELETE, 100, false, false);
                            settingsActivity.updateOfflineMapViews();
                        }
                    }
                    sendEvent("start unzip through service");
                    Log.d("Test", "Start -1");
                    // The progress watcher is started before the unzip service is launched.
                    if (this.activity instanceof MapDownloadActivity) {
                        Log.d("Test", "Start 0");
                        ((MapDownloadActivity)this.activity).startUnzipProgressWatcher();
                    }

                    // The archive's file name is the only data handed to the service.
                    Intent unzipService = new Intent(activity, UnZipService.class);
                    unzipService.putExtra("mapFileName", mapFileName);
                    activity.startService(unzipService);

                    // Unregistering on the application context requires the receiver to have been
                    // registered there. Android throws IllegalArgumentException otherwise.
                    this.activity.getApplicationContext().unregisterReceiver(this);

                } else {

                    sendEvent("end download with error");
                    // Any status other than successful takes this branch and shows the disk-space
                    // message.
                    Toast.makeText(context, context.getString(R.string.no_free_disk_space), Toast.LENGTH_LONG).show();
                    if (activity instanceof MapDownloadActivity) {
                        ((MapDownloadActivity) activity).cancelDownload();
                        ((MapDownloadActivity) activity).updateDownloadViews();
                    }
                    this.activity.getApplicationContext().unregisterReceiver(this);
                }

            } else {
                sendEvent("end download, cursor is null");
            }
            // Closed once the status was read, on every branch reached after the query.
            cursor.close();
        }
        // A notification click is only logged and leaves the receiver registered.
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }

    /**
     * Every event goes out under the "map" name with its text in a "vector" parameter, so the
     * stages of this flow can be told apart in one event stream.
     */
    private void sendEvent(String event) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("vector", event);
        FlurryUtil.logEvent("map", eventParams);
    }
}
