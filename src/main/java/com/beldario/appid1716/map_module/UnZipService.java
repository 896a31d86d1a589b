/*
 * An IntentService that builds the zip path from the "mapFileName" extra and the mobotex folder,
 * then hands it to UnZipHelper.unzip on the service's worker thread. IntentService handles intents
 * one at a time, so two unzips never run together.
 */
package com.beldario.appid1716.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.UnZipHelper;

import java.io.File;

/**
 * Unpacks the downloaded map zip, "mapFileName" extra + ".zip" in the mobotex folder, into that
 * folder. On success the zip is deleted and "com.beldario.supermap.downloadfinished" is
 * broadcast.
 */
public class UnZipService extends IntentService {
    private static final String TAG = "UnZipService";
    public static final String NO_SPACE = "Unzip error. No free space.";

    /**
     * The entry being unpacked; "" when no unzip runs, NO_SPACE after a write failed. Read by
     * MapDownloadActivity's progress watcher.
     */
    public static volatile String entryName = "";

    public UnZipService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String mapFileName = intent.getStringExtra("mapFileName");
        // A missing or empty name returns quietly, so the path never becomes a bare ".zip" in the
        // folder.
        if (mapFileName == null || mapFileName.isEmpty()) return;
        String folder = new Helper(this).getMobotexFolder();
        File zip = new File(folder + mapFileName + ".zip");
        Log.d(TAG, "unzip " + zip);
        UnZipHelper.unzip(this, zip, folder);
    }
}
