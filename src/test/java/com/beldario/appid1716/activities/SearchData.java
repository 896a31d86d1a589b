package com.beldario.appid1716.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.beldario.appid1716.Screens;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.utils.StartHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Test data for the search and catalog tests: a small main database and an offline phone. */
final class SearchData {
    private SearchData() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The downloaded main database where the app looks for it: two groups, three layers, two places. */
    static void mainDb() {
        MyPreferencesManager preferences = new MyPreferencesManager(app());
        File file = new File(new StartHelper(app(), "1716", preferences) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath());
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE markers (server_id TEXT, map_id TEXT, name TEXT, address TEXT, latitude REAL,"
                + " longitude REAL, icon_url TEXT, more_info_url TEXT)");
        db.execSQL("INSERT INTO markers VALUES ('501', 'm1', 'Hermitage Museum', 'Palace Square 2', 59.9398,"
                + " 30.3146, '', ''), ('502', 'm2', 'Kazan Cathedral', NULL, 59.9342, 30.3247, '', '')");
        db.execSQL("CREATE TABLE map_list_first (map_id TEXT, map_name_en TEXT, map_name_ru TEXT)");
        db.execSQL("INSERT INTO map_list_first VALUES ('g1', 'Sights', 'Места'), ('g2', 'Food', 'Еда')");
        db.execSQL("CREATE TABLE map_list (map_id TEXT, map_id_first TEXT, map_name TEXT, map_name_en TEXT,"
                + " map_name_ru TEXT)");
        db.execSQL("INSERT INTO map_list VALUES ('m1', 'g1', 'museum', 'Museums', 'Музеи'),"
                + " ('m2', 'g1', 'church', 'Churches', 'Храмы'), ('m3', 'g2', 'cafe', 'Cafes', 'Кафе')");
        db.close();
        for (String[] border : new String[][]{{"left", "30"}, {"right", "31"}, {"bottom", "59.5"}, {"top", "60.5"}}) {
            preferences.saveStringPreferences("map_border_" + border[0], border[1]);
        }
    }

    /** The main screen as the system starts it, with no network (nothing goes to the internet). */
    static SearchGlActivity mainScreen() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        SearchGlActivity activity = (SearchGlActivity) Screens.start(new Intent(app(), SearchGlActivity.class));
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
