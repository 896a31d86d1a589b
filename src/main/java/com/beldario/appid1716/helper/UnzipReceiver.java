/*
 * Reacts to UnZipHelper's finished broadcast by checking whether the map file the activity expects
 * now exists. If it does, the receiver calls startDownload on the activity; otherwise it refreshes
 * the download views. The activity is fixed at construction.
 */
package com.beldario.appid1716.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1716.activities.MapDownloadActivity;

import java.io.File;

/**
 * Hears "com.beldario.supermap.downloadfinished" (the map archive is unpacked) and lets the map
 * screen open the new map, or refresh its download bar when no map came out of it.
 */
public class UnzipReceiver extends BroadcastReceiver {
    private final MapDownloadActivity activity;

    public UnzipReceiver(MapDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The decision rests on the file on disk rather than on the broadcast, so an unzip that
        // produced no map leads to a view refresh.
        boolean mapExists = new File(activity.getOfflineMapPath()).exists();
        Log.d("UnzipReceiver", "unzip finished, map exists: " + mapExists);
        if (mapExists) {
            activity.startDownload();
        } else {
            activity.updateDownloadViews();
        }
    }
}
