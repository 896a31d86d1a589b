/*
 * Handles DownloadManager completion broadcasts for the download whose id
 * DownloadHelper.getEnqueue(2) returns. The activity that registers it passes in its helpers and
 * sets the hashes with setNewHash and setOldHash, which must happen before the download completes
 * because they are copied into the CopyDatabaseService intent. On success it may show a copying
 * status on the activity, starts CopyDatabaseService and unregisters itself. On any other status
 * it logs the status code and device details and, when the activity is a StartActivity, reports
 * through onDownloadError and unregisters.
 */
package com.beldario.appid1716.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.beldario.appid1716.helper.DownloadHelper;
import com.beldario.appid1716.helper.FirebaseUtil;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class StartDownloadReceiver extends BroadcastReceiver {
    MyPreferencesManager preferencesManager;
    DownloadHelper downloadHelper;
    Activity activity;
    private FirebaseUtil firebaseUtil;
    final String tag = "StartDownloadReceiver";
    String newHash = "";
    private String oldHash = "";

    public StartDownloadReceiver(Activity activity, DownloadHelper downloadHelper,
                                 MyPreferencesManager preferencesManager, FirebaseUtil firebaseUtil) {
        this.downloadHelper = downloadHelper;
        this.preferencesManager = preferencesManager;
        this.activity = activity;
        this.firebaseUtil = firebaseUtil;
    }

    public void setNewHash(String newHash) {
        this.newHash = newHash;
    }

    public void setOldHash(String oldHash) {
        this.oldHash = oldHash;
    }

    public StartDownloadReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            firebaseUtil.logEvent("new_user_db_download_complete", new Bundle());

            // The query filters by the tracked id, so a completion broadcast for some other
            // download gives an empty cursor and ends in the "cursor is null" log.
            Cursor cursor = queryDownload();

            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                int status = cursor.getInt(columnIndex);
                // Only STATUS_SUCCESSFUL starts the copy; every other status goes to
                // handleDownloadError.
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    Log.d(tag, "Все успешно скачали");

                    // Сообщаем о копировании, если карты хранятся не в основной памяти
                    String mapsStorage = preferencesManager.loadStringPreferences("maps_storage");
                    // A non-empty maps_storage path outside the primary external storage is
                    // treated as an SD card, and the status text says so before the copy starts;
                    // the cast requires activity to be a StartInitActivity.
                    if (!mapsStorage.isEmpty() && !mapsStorage.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        ((StartInitActivity) activity).setStatusText("Copying to SD card");
                    }

                    //Запускаем сервис копирования данных
                    startCopyService();

                    // After unregistering, later completion broadcasts no longer reach this
                    // receiver.
                    activity.unregisterReceiver(this);
                } else {
                    handleDownloadError(cursor, columnIndex);
                }
            } else {
                logFlurryEvent("start", "db updater", "cursor is null");
            }
            // The cursor is closed whether or not it held a row.
            cursor.close();
        }

        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(tag, "ACTION_NOTIFICATION_CLICKED");
        }
    }

    private Cursor queryDownload() {
        DownloadManager.Query query = new DownloadManager.Query();
        // getEnqueue(2) supplies the download id, and DownloadManager.query returns only that
        // download's row.
        query.setFilterById(downloadHelper.getEnqueue(2));
        return downloadHelper.getDownloadManager().query(query);
    }

    /**
     * Поток копирования в сервис
     */
    private void startCopyService() {
        firebaseUtil.logEvent("new_user_db_startCopyService", new Bundle());

        Intent intent = new Intent(activity, CopyDatabaseService.class);
        // Hashes that were never set are sent as the empty strings the fields start with, so
        // CopyDatabaseService treats an unset oldHash as a first install.
        intent.putExtra("newHash", newHash);
        intent.putExtra("oldHash", oldHash);
        activity.startService(intent);
    }

    /**
     * Обрабатываем ошибку скачивания
     */
    private void handleDownloadError(Cursor cursor, int columnStatus) {
        // Передаем в flurry данные об ошибке скачивания
        logFlurryEvent("start", "db updater", "finish download with error");
        // Отправим все возможные детали
        reportErrorDetails(cursor, columnStatus);

        unregisterFromActivity();
    }

    /**
     * Сообщаем StartActivity об ошибке и снимаем receiver
     */
    private void unregisterFromActivity() {
        try {
            // Only a StartActivity is told about the error and has the receiver removed; with any
            // other activity the receiver stays registered. Any exception, such as unregistering a
            // receiver that is not registered, is logged as an error event.
            if (activity instanceof StartActivity) {
                ((StartActivity) activity).onDownloadError();
                activity.unregisterReceiver(this);
            }

        } catch (Exception e) {
            logFlurryEvent("errors", "start download receiver", "installationDbErrorFound");
        }
    }

    /**
     * Отправляет событие с деталями ошибки:
     * код статуса, имя устройства (несколько значений)
     */
    private void reportErrorDetails(Cursor cursor, int columnStatus) {
        try {
            int statusCode = cursor.getInt(columnStatus);
            // The label joins the status code with MODEL, followed by MANUFACTURER and PRODUCT run
            // together inside parentheses.
            String errorReason = ", device name= " + android.os.Build.MODEL + "(" + android.os.Build.MANUFACTURER + android.os.Build.PRODUCT + ")";

            // Send event to Flurry
            logFlurryEvent("start", "db updater", "finish download with error=" + statusCode + errorReason);

        } catch (Exception e) {
            logFlurryEvent("errors", "start download receiver", "sendEventWithDetails");
        }
    }

    public void logFlurryEvent(String page, String event, String label) {
        if (label == null || label.isEmpty()) label = "load";
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put(event, label);
        FlurryUtil.logEvent(page, articleParams);
    }
}
