/*
 * unzipFile runs unzip on a new background thread. A static flag guards it, so a second request
 * made while one is running is dropped, not queued. unzip drives StartHelper's unzip and reports
 * progress through UnZipService.entryName. On success it deletes the archive and broadcasts
 * ACTION_FINISHED, after which onFinished is posted to the main thread.
 */
package com.beldario.appid1716.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beldario.appid1716.map_module.UnZipService;
import com.beldario.appid1716.utils.StartHelper;

import java.io.File;

/**
 * Unpacks a downloaded map archive off the main thread. When it is done the archive is deleted and
 * "com.beldario.supermap.downloadfinished" is broadcast (UnzipReceiver opens the map).
 */
public class UnZipHelper {
    private static final String TAG = "UnZipHelper";
    public static final String ACTION_FINISHED = "com.beldario.supermap.downloadfinished";
    /** One unzip at a time: onResume may ask again while the first still runs. */
    private static boolean running = false;

    /**
     * @param outputFolder where the entries go; null puts them next to the archive
     * @param onFinished   run on the main thread after a successful unzip; may be null
     */
    public void unzipFile(final Context context, final File zipFile, final String outputFolder, final Runnable onFinished) {
        synchronized (UnZipHelper.class) {
            // A dropped request never runs its own onFinished; completion then shows only through
            // the running job's broadcast.
            if (running) return;
            running = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (unzip(context, zipFile, outputFolder) && onFinished != null) {
                        new Handler(Looper.getMainLooper()).post(onFinished);
                    }
                } finally {
                    // Cleared in finally, so a failure or exception in unzip does not leave every
                    // later request ignored.
                    synchronized (UnZipHelper.class) {
                        running = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Unpacks the archive with StartHelper's unzip; UnZipService.entryName names the entry being
     * written, and NO_SPACE when writing failed. On success the archive is deleted and
     * ACTION_FINISHED is broadcast.
     */
    public static boolean unzip(Context context, File zipFile, String outputFolder) {
        StartHelper unzipper = new StartHelper(context, new Settings().getAppId(context),
                new MyPreferencesManager(context)) {
            @Override
            public void updateZipStatus(String status) {
                // Progress is handed out only through this static field, and each status replaces
                // the last.
                UnZipService.entryName = status;
            }
        };
        if (!unzipper.unzipFile(zipFile, outputFolder)) {
            Log.e(TAG, "unzip failed: " + zipFile);
            UnZipService.entryName = UnZipService.NO_SPACE;
            return false;
        }
        // Cleared on success, so a previous NO_SPACE or entry name is not left showing after the
        // unzip finished.
        UnZipService.entryName = "";
        // The archive is deleted only after a successful unzip. The log records whether the delete
        // worked, because a failed delete is not treated as an error.
        Log.d(TAG, "unzipped " + zipFile + ", deleted: " + zipFile.delete());
        context.sendBroadcast(new Intent(ACTION_FINISHED));
        return true;
    }
}
