/*
 * Wraps DownloadManager so that every enqueue stores the returned id under
 * "download_enqueue_<slot>" in the preferences. getEnqueue and readEnqueue read that id back as a
 * long, or -1 when the stored text is empty or not a number. beginDownload checks the url and free
 * space, removes the old file, enqueues, and then records the size under sizeKey, the value
 * Helper.isMapHaveUpdate compares with the server's size. stopDownload removes the slot's download
 * and blanks its preference, so a later getEnqueue returns -1.
 */
package com.beldario.appid1716.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1716.R;

import java.io.File;

/**
 * Starts and stops downloads through the system DownloadManager. Each download has a slot (0 the
 * offline map, 2 the database); the slot's download id is kept in the preferences, so receivers
 * and later app runs find it with getEnqueue.
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    /**
     * The slot that startDownloadSQLite always uses.
     */
    private static final int DB_SLOT = 2;

    private final Context context;
    private final MyPreferencesManager preferences;

    public DownloadHelper(Context context) {
        this.context = context;
        this.preferences = new MyPreferencesManager(context);
    }

    /**
     * For example, slot 0 gives "download_enqueue_0".
     */
    static String enqueueKey(int slot) {
        return "download_enqueue_" + slot;
    }

    /**
     * The preference holding the archive size a map was downloaded with.
     */
    static String sizeKey(String mapName) {
        return "offline_map_downloaded_size_" + mapName;
    }

    public DownloadManager getDownloadManager() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The download id of the slot, or -1 when the slot has none.
     */
    public long getEnqueue(int slot) {
        return readEnqueue(preferences, slot);
    }

    /**
     * Static, so code holding only a preferences object can read an id. An empty preference makes
     * parseLong throw, which gives -1.
     */
    static long readEnqueue(MyPreferencesManager preferences, int slot) {
        try {
            return Long.parseLong(preferences.loadStringPreferences(enqueueKey(slot)));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void enqueue(int slot, DownloadManager.Request request) {
        long id = getDownloadManager().enqueue(request);
        Log.d(TAG, "slot " + slot + " enqueue " + id);
        // A new enqueue on the same slot overwrites the stored id, so the earlier download can no
        // longer be found through that slot.
        preferences.saveStringPreferences(enqueueKey(slot), String.valueOf(id));
    }

    /**
     * Downloads a file into the mobotex folder, replacing an older copy.
     *
     * @param size       the file size in bytes
     * @param fileName   the name in the mobotex folder, e.g. "city.zip"
     * @param checkSpace refuse (with a toast) when the storage can't hold 1.5 times the size:
     *                   the archive and what is unpacked from it
     * @return true when the download was enqueued
     */
    public boolean beginDownload(float size, String url, String fileName, int slot, boolean checkSpace) {
        Helper helper = new Helper(context);
        if (url == null || url.isEmpty()) {
            Log.d(TAG, "no url for " + fileName);
            return false;
        }
        // For example, a size of 100,000,000 bytes needs more than 150,000,000 free. Without
        // checkSpace the size is only recorded.
        if (checkSpace && helper.getFreeSpaceOnStorage() < size * 1.5) {
            Toast.makeText(context, context.getString(R.string.no_free_disk_space), Toast.LENGTH_LONG).show();
            return false;
        }
        File file = new File(helper.getMobotexFolder() + fileName);
        file.getParentFile().mkdirs();
        // Deleting first leaves no older copy at the path while the new one downloads.
        file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(context.getString(R.string.app_name));
        request.setDescription(fileName);
        request.setDestinationUri(Uri.fromFile(file));
        enqueue(slot, request);
        // The key drops ".zip": "city.zip" with size 1.0E8 stores "1.0E8" under
        // "offline_map_downloaded_size_city", the key Helper.isMapHaveUpdate reads for region
        // "city".
        preferences.saveStringPreferences(sizeKey(fileName.replace(".zip", "")), String.valueOf(size));
        return true;
    }

    /**
     * Downloads the database to the public Downloads folder as main.sqlite, where
     * CopyDatabaseService takes it from.
     *
     * @throws IllegalStateException when the Downloads folder can't be made
     */
    public void startDownloadSQLite(String url) {
        // Any earlier main.sqlite is removed so that the fixed name is free for this download.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main.sqlite").delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(context.getString(R.string.app_name));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "main.sqlite");
        enqueue(DB_SLOT, request);
    }

    /**
     * Cancels the slot's download and removes its partial file.
     */
    public void stopDownload(int slot) {
        long id = getEnqueue(slot);
        if (id != -1) {
            getDownloadManager().remove(id);
        }
        // Blanked even when no id was stored, so readEnqueue then fails to parse and gives -1.
        preferences.saveStringPreferences(enqueueKey(slot), "");
    }
}
