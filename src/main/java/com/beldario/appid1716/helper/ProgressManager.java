/*
 * Polls the DownloadManager for the download id that DownloadHelper stored for a slot, and shows
 * its percentage on up to three views. startProgress binds the views and the slot, then posts poll
 * to the main-thread handler only when the download is active. update re-posts itself every
 * INTERVAL until the status leaves pending, running or paused. Only one slot is watched at a time,
 * and stopProgress, which startProgress also calls first, ends the loop.
 */
package com.beldario.appid1716.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1716.menu.DownloadButton;

/**
 * Shows the progress of a DownloadHelper slot: polls the DownloadManager every 500 ms while the
 * download runs and puts the percentage into a bar, a text and a download button (each may be
 * null).
 */
public class ProgressManager {
    private static final String TAG = "ProgressManager";
    private static final long INTERVAL = 500;

    /** Whether the watched slot's download was pending, running or paused at the last look. */
    public boolean downloading = false;

    private final DownloadManager downloadManager;
    private final MyPreferencesManager preferences;
    /**
     * The main looper makes update, and with it every view change, run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;
    private TextView progressText;
    private DownloadButton downloadButton;
    private int slot;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public ProgressManager(Context context, MyPreferencesManager preferences) {
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.preferences = preferences;
    }

    /**
     * @return {status, percent} of the slot's download, or null when there is none
     */
    private int[] query(int slot) {
        // A slot with no stored id (-1) reports no download, so the views are left untouched.
        long id = DownloadHelper.readEnqueue(preferences, slot);
        if (id == -1) return null;
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Percent is bytes so far times 100 over the total: 30 MB of 120 MB gives 25. While
            // the total is unknown (0 or -1) it stays 0. Multiplying as long before the cast keeps
            // large files from overflowing.
            return new int[]{status, total > 0 ? (int) (done * 100 / total) : 0};
        } finally {
            cursor.close();
        }
    }

    private static boolean isActive(int[] state) {
        return state != null && (state[0] == DownloadManager.STATUS_PENDING
                || state[0] == DownloadManager.STATUS_RUNNING || state[0] == DownloadManager.STATUS_PAUSED);
    }

    public boolean isDownloading(int slot) {
        return isActive(query(slot));
    }

    /**
     * Watches the slot; polling starts only when its download is active now, and ends by itself
     * when the download stops.
     */
    public void startProgress(ProgressBar progressBar, TextView progressText, DownloadButton downloadButton, int slot) {
        // Removes any poll still queued for the previous slot, so that slot's loop does not keep
        // writing into the newly bound views.
        stopProgress();
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.downloadButton = downloadButton;
        this.slot = slot;
        downloading = isDownloading(slot);
        Log.d(TAG, "slot " + slot + " downloading: " + downloading);
        if (downloading) handler.post(poll);
    }

    public void stopProgress() {
        handler.removeCallbacks(poll);
    }

    private void update() {
        int[] state = query(slot);
        downloading = isActive(state);
        // With no row (for example, the download was removed), the views keep their last value and
        // the loop stops.
        if (state == null) return;
        // A finished download shows 100 even if the byte counts lag. A failed one shows its last
        // computed percent and, being inactive, ends the loop.
        showProgress(state[0] == DownloadManager.STATUS_SUCCESSFUL ? 100 : state[1]);
        if (downloading) handler.postDelayed(poll, INTERVAL);
    }

    private void showProgress(int percent) {
        if (progressBar != null) progressBar.setProgress(percent);
        if (progressText != null) progressText.setText(percent + "%");
        if (downloadButton != null) downloadButton.setProgress(percent);
    }
}
