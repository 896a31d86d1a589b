/*
 * Map-binder screen built on MapBinderActivity. Before the base class's onCreate runs, it supplies
 * the region database file, data folder and background colour. It also provides analytics through
 * Flurry and Firebase, a device location, and region opening through RegionBindHelper. Location
 * updates start in onResume, stop in onPause, and the client is disconnected in onStop.
 */
package com.beldario.appid1716.binder_module;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.beldario.appid1716.callbacks.AnalyticsSink;
import com.beldario.appid1716.database.DbManager;
import com.beldario.appid1716.helper.FirebaseUtil;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MyContextWrapper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.map_module.MyLocationManager;
import com.beldario.appid1716.theme.BackgroundColorProvider;
import com.beldario.mapbinder.MapBinderActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RegionBindActivity extends MapBinderActivity implements AnalyticsSink {

    private MyPreferencesManager preferences;

    private MyLocationManager locationManager;

    private FirebaseUtil firebaseUtil;

    /**
     * The database file, folder and background colour are all set before super.onCreate, so they
     * are in place when the base class's onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // loading params from settings
        Helper helper = new Helper(this);
        final String dbFilesDirectory = helper.getMobotexFolder();
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(this, "binder");

        // The directory comes from the parent of the user database's path, so it is the app's own
        // databases folder.
        String databasesDir = getDatabasePath(DbManager.USER_DB).getParent();

        // If settings hold a full path, it is used as is; otherwise the bare file name is resolved
        // inside the databases directory.
        boolean isMobotexPathToDb = Settings.isDbPath(dbFileName);

        // if a path to the database file is provided - use it
        String currentPath = isMobotexPathToDb ? dbFileName : databasesDir + "/" + dbFileName;

        setDbFile(new File(currentPath));

        // set mobotex digital folder
        setMobotexFolder(dbFilesDirectory);

        preferences = new MyPreferencesManager(this);

        backgroundColor = new BackgroundColorProvider(this).getColor();

        firebaseUtil = new FirebaseUtil();

        super.onCreate(savedInstanceState);

        // Created after super.onCreate; the lifecycle methods below check it for null before use.
        locationManager = new MyLocationManager(this, "");
    }

    /**
     * Runs before onCreate, so preferences are created here to read the saved language; onCreate
     * later replaces the instance. A non-empty language wraps the context for that locale;
     * otherwise the default context is used.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        preferences = new MyPreferencesManager(newBase);
        String language = preferences.loadStringPreferences("user_lang_pref");

        if (!language.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * A null or empty value is logged as "load". The Flurry call is posted to the UI thread, so
     * this can be called from any thread.
     */
    @Override
    protected void logEvent(final String eventName, String key, String value) {
        final String v = value == null || value.isEmpty() ? "load" : value;
        final Map<String, String> params = new HashMap<>();
        params.put(key, v);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, params);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Log.d("RegionBindActivity", "home click");
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isSupported(String language) {
        return true;
    }

    @Override
    public String getAppId2() {
        Settings settings = new Settings();
        return settings.getAppId(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (locationManager != null)
            locationManager.startPeriodicUpdates();
    }

    @Override
    protected void logFirebaseEvent(String name) {
        firebaseUtil.logEvent(name, new Bundle());
    }

    /**
     * Maps an AnalyticsSink event onto Flurry: the category becomes the event name, the action
     * becomes the key, and the label becomes the value.
     */
    @Override
    public void sendEvent(String cat, String act, String lab) {
        logEvent(cat, act, lab);
    }

    @Override
    public void sendFirebaseEvent(String name) {
        firebaseUtil.logEvent(name, new Bundle());
    }

    @Override
    public void openRegion(String id, String name) {
        // This activity serves as both the analytics sink and the launching activity, and the
        // BinderModule source logs the click as "item click".
        new RegionBindHelper(preferences).launchRegion(this, this, id, name, null, RegionBindHelper.BindSource.BinderModule);
    }

    @Override
    protected Location getLastLocation() {
        // Returns null until the location manager exists.
        if (locationManager != null) {
            return locationManager.getLocation();
        }

        return null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (locationManager != null)
            locationManager.stopPeriodicUpdates();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (locationManager != null)
            locationManager.disconnectClient();
    }
}
