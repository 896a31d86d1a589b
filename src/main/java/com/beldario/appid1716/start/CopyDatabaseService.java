/*
 * Installs a freshly downloaded SQLite database and then opens the search screen. onHandleIntent
 * reads the new and old hashes from the intent, closes the user database, and copies main.sqlite
 * from the public Downloads folder to the path that StartHelper.getObbDBPath gives. It then
 * deletes every .sqlite file in Downloads, records the new hash only after a successful copy,
 * carries favourite markers over with updateFavoriteMarkers, sets the default map type and starts
 * SearchGlActivity. The hashes are kept in fields because startSearchActivity reads oldHash later
 * to tell a first install from an update.
 */
package com.beldario.appid1716.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1716.activities.SearchGlActivity;
import com.beldario.appid1716.database.MarkersTable;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.utils.StartHelper;
import com.beldario.appid1716.helper.FirebaseUtil;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CopyDatabaseService extends IntentService {

    final String tag = "CopyDatabaseService";
    /**
     * Hash of the database being installed; it is saved as sqlite_hash_<appId> only after a
     * successful copy.
     */
    String newHash = "";
    /**
     * An empty value means no database was installed before, which selects the first-install
     * analytics event and the is_new_from_start extra; any other value, null included, counts as
     * an update.
     */
    private String oldHash = "";
    String dbFileNameIfNotExisting = "";
    String dbFileName = "";

    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(tag, "onStartCommand");
        // With a null intent the hashes keep whatever the fields already hold, which is empty
        // strings on a fresh instance.
        if (intent != null) {
            // getStringExtra gives null for a missing extra, which is why every later use of the
            // hashes checks for null.
            newHash = intent.getStringExtra("newHash");
            oldHash = intent.getStringExtra("oldHash");
        }

        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        FirebaseUtil firebaseUtil = new FirebaseUtil();

        String appId = new Settings().getAppId(this);
        dbFileNameIfNotExisting = new Settings().getDbFileNameIfDbNotExisting(this);
        dbFileName = new Settings().getDbFileName(this, tag);
        final File from = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/main.sqlite");

        //закрываем соединение с БД
        UserTable userTable = new UserTable(this);
        userTable.closeDatabase();

        // получаем файл назначения
        Helper helper = new Helper(this);
        StartHelper startHelper = new StartHelper(this, appId, preferencesManager) {
            @Override
            public void updateZipStatus(String status) {
            }
        };
        // The copy target is the database path that StartHelper computes; its updateZipStatus
        // override is empty because only the path is used here.
        File to = new File(startHelper.getObbDBPath());
        Log.d(tag, "to = " + to.getAbsolutePath());
        Log.d(tag, "from.getAbsolutePath() = " + from.getAbsolutePath());
        Log.d(tag, "from.exists() = " + from.exists());
        Log.d(tag, "from.canRead() = " + from.canRead());
        // installed gates the preference writes further down, so a failed or impossible copy
        // leaves both the stored hash and is_db_need_update unchanged.
        boolean installed = false;
        if (from.exists() && from.canRead()) {
            //копируем из файла из загрузок
            if (copyFile(from, to)) { // переноси закачавнный файл на место
                installed = true;
                //Мы все успешно скачали первый раз.
                if (oldHash != null && oldHash.isEmpty()) {
                    firebaseUtil.logEvent("new_user_db_copy_success", new Bundle());
                }

                Log.d(tag, "Копирование выполнено");
            } else {
                Log.d(tag, "Ошибка копирования");
                // A failed copy is only logged; the flow still goes on to delete the downloads and
                // open the search screen.
                logFlurryEvent("start", "db updater", "service copy file error");
            }
        } else {
            Log.d(tag, "Копирование скаченной БД невозможно");
            logFlurryEvent("start", "db updater", "service copy impossible = " + Environment.getExternalStorageDirectory().getPath());
            if (!from.exists()) {
                logFlurryEvent("start", "db updater", "service copy impossible - from isn't exist!");
            } else if (!from.canRead()) {
                logFlurryEvent("start", "db updater", "service copy impossible - from can't read!");
            } else if (!to.canWrite()) {
                logFlurryEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");
            }

            //проверяем есть ли таблица маркеров
            MarkersTable markersTable = new MarkersTable(this, dbFileName);
            // When no copy was possible, the logged label records whether the database named by
            // dbFileName already has the markers table.
            if (markersTable.isTableExists() == true) {
                logFlurryEvent("start", "db updater", "service copy impossible, table exist");
            } else {
                if (markersTable.isTableExists() == true) {
                    logFlurryEvent("start", "db updater", "service copy impossible, copied");
                    markersTable.closeDatabase();
                    startSearchActivity();
                    return;
                }
                logFlurryEvent("start", "db updater", "service copy impossible, table isn't exist");
            }
            markersTable.closeDatabase();
        }

        //удаляем файлы из загрузок
        final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // listFiles returns null when the folder cannot be listed, hence the check; every .sqlite
        // file is deleted, not only main.sqlite, and this runs whether or not the copy worked.
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().endsWith(".sqlite"))  {
                    file.delete();
                }
            }
        }
        Log.d(tag, "Выполнили удаление старых файлов");

        Log.d(tag, "newHash: " + newHash);
        // The new hash counts only for a database that was copied into place.
        if (installed && newHash != null && !newHash.equals("")) {

            // Отмечаем что последнюю версию БД мы инсталировали
            preferencesManager.saveStringPreferences("sqlite_hash_" + appId, newHash);
            preferencesManager.saveIntPreferences("is_db_need_update", 0);
        }

        // Переносим избранные точки пользователя в новую БД
        updateFavoriteMarkers();

        // Выставляем в настройках тип карты по умолчанию
        preferencesManager.saveIntPreferences("map_setting_type_user", 2);

        Log.d(tag, "Запустили MainActivity");
        startSearchActivity();
    }

    /**
     * Переносим отметки избранного из пользовательской таблицы в таблицу маркеров
     */
    private void updateFavoriteMarkers() {
        // Reads the server ids of markers the user flagged with favorite=1, and closes the user
        // database before the markers database is opened.
        UserTable userTable = new UserTable(this);
        SparseArray<HashMap<String, String>> userMarkers = userTable.select(new String[]{"server_id"}, "favorite=?", new String[]{"1"});
        userTable.closeDatabase();

        MarkersTable markersTable = new MarkersTable(this, dbFileName);
        // userMarkers.get(i) looks rows up by key, so the loop needs the select to key its rows 0
        // to size-1; a favourite with server_id 42, for example, is flagged only if the new table
        // has a row with server_id 42.
        for (int i = 0; i < userMarkers.size(); i++) {
            HashMap<String, String> userMarker = userMarkers.get(i);
            String favoriteServerId = userMarker.get("server_id");

            SparseArray<HashMap<String, String>> markers = markersTable.select(new String[]{"id"}, "server_id=?", new String[]{favoriteServerId});
            if (markers.size() > 0) {
                Log.d(tag, "Обновили точку " + favoriteServerId);
                ContentValues values = new ContentValues();
                values.put("favorite", "1");
                markersTable.update(values, "server_id=?", new String[]{favoriteServerId});
            }
        }
        markersTable.closeDatabase();
    }

    /**
     * Стартуем SearchGlActivity
     */
    private void startSearchActivity() {
        // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from here.
        Intent intent = new Intent(this, SearchGlActivity.class);
        // The extra tells SearchGlActivity whether this was a first install (oldHash empty) or an
        // update.
        if (oldHash != null && oldHash.isEmpty()) {
            intent.putExtra("is_new_from_start", true);
        } else {
            intent.putExtra("is_old_from_start", true);
        }

        intent.putExtra("map_trigger", "offline_map");

        // Открываем SearchGlActivity в новой задаче, закрывая остальные Activity
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Копируем новую БД
     *
     * @param source      откуда
     * @param destination куда
     */
    private boolean copyFile(File source, File destination) {
        try {
            // The target's parent folders are created first, and FileOutputStream overwrites a
            // target that already exists.
            destination.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(destination)) {
                // Transfer bytes from in to out; a copy that fails halfway is not left in place.
                byte[] buf = new byte[1024];
                int len;
                try {
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } catch (IOException e) {
                    destination.delete();
                    throw e;
                }
            }
            // true is returned only when the whole stream was copied and both streams closed
            // without error, because a failure on close also lands in the outer catch.
            return true;
        } catch (IOException e) {
            Log.e(tag, e.getMessage());
            return false;
        }
    }

    public void logFlurryEvent(String page, String event, String label) {
        // A null or empty label is logged as "load", so every event carries a value, with the
        // event name as the key and the label as its value.
        if (label == null || label.isEmpty()) label = "load";
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put(event, label);
        FlurryUtil.logEvent(page, articleParams);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered; work reaches this service only as started intents handled in
        // onHandleIntent.
        return null;
    }
}
