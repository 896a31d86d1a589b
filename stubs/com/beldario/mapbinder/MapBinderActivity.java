// Stand-in for com.beldario.mapbinder.MapBinderActivity, the maker's region-binder library (not served).
package com.beldario.mapbinder;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the regions of the database file given by setDbFile (table "regions", columns id and name,
 * by name), checks the one whose id is getAppId2() and hands a tapped one to openRegion. The host
 * sets the file, folder and backgroundColor (the action bar's colour) before onCreate.
 */
public abstract class MapBinderActivity extends AppCompatActivity {

    private static final String TAG = "MapBinderActivity";

    protected int backgroundColor;

    private File dbFile;

    protected String mobotexFolder;

    private final ArrayList<String> ids = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();

    public void setDbFile(File dbFile) {
        this.dbFile = dbFile;
    }

    public void setMobotexFolder(String mobotexFolder) {
        this.mobotexFolder = mobotexFolder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (backgroundColor != 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            }
        }

        loadRegions();

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        int current = ids.indexOf(getAppId2());
        if (current >= 0) {
            list.setItemChecked(current, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openRegion(ids.get(position), names.get(position));
            }
        });
        setContentView(list);

        logFirebaseEvent("region_binder");
        logEvent("region binder", "regions", String.valueOf(ids.size()));
    }

    private void loadRegions() {
        if (dbFile == null || !dbFile.exists()) {
            Log.d(TAG, "no region database: " + dbFile);
            return;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.query("regions", new String[]{"id", "name"}, null, null, null, null, "name");
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
                names.add(cursor.getString(1));
            }
        } catch (SQLiteException e) {
            Log.d(TAG, "regions not read: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /** Called when a region is tapped. */
    public abstract void openRegion(String id, String name);

    /** The id of the region the host app shows now. */
    public abstract String getAppId2();

    protected abstract void logEvent(String eventName, String key, String value);

    protected abstract void logFirebaseEvent(String name);

    protected abstract boolean isSupported(String language);

    protected abstract Location getLastLocation();
}
