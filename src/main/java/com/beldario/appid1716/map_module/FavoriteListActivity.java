/*
 * Lists the current app's favorite markers in the user's chosen language. attachBaseContext
 * applies the saved language before any view is built. onCreate then reads the favorite rows from
 * the user database, orders them through MapHelper and hands them to MarkersAdapter. Tapping a row
 * makes the adapter return that marker as this activity's result.
 */
package com.beldario.appid1716.map_module;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.activities.BaseActivity2;
import com.beldario.appid1716.database.DbManager;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.helper.MyContextWrapper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Settings;

import java.util.HashMap;

public class FavoriteListActivity extends BaseActivity2 {

    @Override
    protected void attachBaseContext(Context base) {
        // The preferences manager is created here, before onCreate, because the language must be
        // known when the base context is attached; onCreate reuses this instance for the sort
        // preference.
        myPreferencesManager = new MyPreferencesManager(base);
        String languageToLoad = myPreferencesManager.loadStringPreferences("user_lang_pref");
        // An empty saved language keeps the system locale by attaching the context unchanged.
        if (!languageToLoad.isEmpty())
            super.attachBaseContext(MyContextWrapper.wrap(base, languageToLoad));
        else
            super.attachBaseContext(base);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_listview);

        TextView noUserMarkersTip = findViewById(R.id.map_listView_no_user_markers_tip);
        ListView listView = this.findViewById(R.id.map_listView);
        listView.setPadding(0, 0, 0, 0);
        DbManager userTable = new UserTable(this);
        Settings settings = new Settings();
        String appId = settings.getAppId(this);
        String[] fields = new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
                "more_info_url", "favorite", "id", "map_id", "map_name", "author"};
        String where = "favorite=? AND app_id=?";
        String[] whereArgs = new String[]{"1", appId};
        SparseArray<HashMap<String, String>> data = userTable.select(fields, where, whereArgs, null, null, "id", null);
        if (data != null && data.size() > 0) {
            noUserMarkersTip.setVisibility(View.GONE);
            MapHelper mapHelper = new MapHelper(myPreferencesManager);
            // A null location leaves every distance at 0, so the adapter shows no distance and the
            // order comes from the recommended flag and the saved sort type.
            MarkersSorted[] array = mapHelper.sortData(null, data);
            MarkersAdapter adapter = new MarkersAdapter(FavoriteListActivity.this, array, null, null);
            listView.setAdapter(adapter);
        } else {
            noUserMarkersTip.setVisibility(View.VISIBLE);
        }
        // The query result is already held in data, so the database is closed whether or not any
        // favorite was found.
        userTable.closeDatabase();
    }

    @Override
    public void setTag() {
        TAG = "FavoriteListActivity";
    }

    @Override
    public void setActionBarTitle() {
    }


}
