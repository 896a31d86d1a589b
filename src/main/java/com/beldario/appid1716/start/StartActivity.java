/*
 * First screen of the app: it applies the user's chosen language, sets the background and title,
 * asks for storage and location permissions on Android 6.0 and later, and then begins the start
 * work. startWork creates the data folder, starts BinderService, schedules the next day's alarm
 * through AlarmHelper and opens the main menu. It is called from onCreate directly on older
 * versions, from requestStoragePermissions when nothing is missing, and from
 * onRequestPermissionsResult whatever the user answered. None of this runs while progressManager
 * reports a download in progress, and the analytics events differ between a first start (empty
 * localSqliteHash) and a later one.
 */
package com.beldario.appid1716.start;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MyContextWrapper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.notifications.AlarmHelper;
import com.beldario.appid1716.theme.BackgroundColorProvider;
import com.beldario.appid1716.services.BinderService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends StartJsonActivity {

    /**
     * attachBaseContext runs before onCreate, so the preferences field is set here; a stored
     * language code that is not empty wraps the base context through MyContextWrapper so that
     * resources load in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // загружаем из настроек персональный language
        preferences = new MyPreferencesManager(newBase);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    private final int requestCode = 165;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // isDownloading(2) asks progressManager about download 2; while it is true, onCreate only
        // sets up the view and neither logs the start event nor asks for permissions.
        boolean isDownloading = progressManager.isDownloading(2);

        if (!isDownloading) {

            if (localSqliteHash.equals("")) {
                analytics.logEvent("start_onCreate", new Bundle());
            } else {
                analytics.logEvent("start_old_onCreate", new Bundle());
            }
        }

        RelativeLayout mainLayout = findViewById(R.id.start_main_layout);
        int bgColor = new BackgroundColorProvider(this).getBackgroundColor();
        // A colour of 0 leaves the layout's own background in place.
        if (bgColor != 0) {
            mainLayout.setBackgroundColor(bgColor);
        }
        TextView textView = findViewById(R.id.start_text);
        textView.setText(getString(R.string.app_name));

        if (!isDownloading) {

            // Если версия выше 6.0 то запросим права сразу
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                logFlurryEvent("start", "permission", "first");
                requestStoragePermissions();
            } else {
                startWork();
            }
        }
    }

    private void startWork() {
        Log.d("StartActivity", "startWork");

        if (localSqliteHash.equals("")) {
            analytics.logEvent("start_startWork", new Bundle());
        } else {
            analytics.logEvent("start_old_startWork", new Bundle());
        }

        createMobotexFolder();

        // BinderService only queues its downloads and returns, so the main menu opens without
        // waiting for them.
        startBinderService();
        new AlarmHelper(this).setNextDayTask();

        statusView.setText(R.string.start_begin_receive_data);

        // Всегда открываем главное меню.
        loadMainMenu();

    }

    private void startBinderService() {
        Intent intent = new Intent(this, BinderService.class);
        startService(intent);
    }


    /**
     * Wraps one event and its label into the single-entry map that FlurryUtil.logEvent takes; a
     * null or empty label becomes "load".
     */
    public void logFlurryEvent(String page, String event, String label) {
        if (label == null || label.isEmpty()) label = "load";
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put(event, label);
        FlurryUtil.logEvent(page, articleParams);
    }

    /**
     * создаем папку mobotex если ее нет
     */
    private boolean createMobotexFolder() {
        // Returns true only when the folder was just created; an existing folder and a failed
        // mkdirs both give false, and startWork ignores the result.
        String path = new Helper(this).getMobotexFolder();
        File dirPath = new File(path);
        if (!dirPath.isDirectory()) {
            return dirPath.mkdirs();
        }
        return false;
    }

    /**
     * запрашиваем права доступа к файлам и местоположению
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissionsList = new ArrayList<String>();

            // проверка доступа к файлам и местоположению
            int hasStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    : PackageManager.PERMISSION_GRANTED;
            int hasLocationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    : PackageManager.PERMISSION_GRANTED;

            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // Only the permissions not yet held are requested; when both are already held,
            // startWork runs at once and no dialog appears.
            if (permissionsList.size() > 0) {

                Log.d("StartActivity", "hasStoragePermission = " + hasStoragePermission);
                Log.d("StartActivity", "permissionsList.size() = " + permissionsList.size());

                // запрашиваем недостающие права
                String[] permissions = new String[permissionsList.size()];
                // Request code 112 is the value onRequestPermissionsResult matches on.
                requestPermissions(permissionsList.toArray(permissions), 112);
            } else {
                startWork();
            }

        } else {
            // до версии 6.0 access есть по умолчению, поэтому ведем себя как будто он уже получен
            startWork();
        }
    }

    @Override
    public void onRequestPermissionsResult(int _requestCode, String permissions[], int[] grantResults) {
        // Both outcomes call startWork, so a denied permission never blocks the start; other
        // request codes go straight to the superclass.
        switch (_requestCode) {
            case 112: {
                // если разрешение получено
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startWork();
                } else {
                    // продолжаем и без разрешения
                    startWork();
                }
            }
        }
        super.onRequestPermissionsResult(_requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        Log.d("StartActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
