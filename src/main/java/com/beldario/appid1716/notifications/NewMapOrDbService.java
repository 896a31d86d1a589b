/*
 * A background IntentService that refreshes the menu JSON and then tells the user when a newer
 * offline map or database is available. onHandleIntent loads preferences and the app id, and
 * fetches the center-menu URL with OkHttp only when the internet is available. The parsed object
 * is passed to MenuJsonHelper, and notifyIfUpdateAvailable then compares local and server state to
 * choose which notification to show.
 */
package com.beldario.appid1716.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.beldario.appid1716.R;
import com.beldario.appid1716.activities.SplashActivity;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.NotificationHelper;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.preferences.SettingsActivity;
import com.beldario.appid1716.start.MenuJsonHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NewMapOrDbService extends IntentService {

    /**
     * Overwritten from the "show_notifications" extra in each intent, defaulting to true. Starts
     * from AlarmReceiver carry no such extra, so they show notifications.
     */
    boolean showNotifications = true;

    private NotificationHelper notificationHelper;
    MenuJsonHelper menuJsonHelper;
    MyPreferencesManager preferencesManager;

    private String appId = "";

    public NewMapOrDbService() {
        super("NewMapOrDbService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationHelper = new NotificationHelper(this);

        // On Android O and later, a service started with startForegroundService must call
        // startForeground. A minimal-importance notification that opens SplashActivity meets that
        // requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            Notification notification =
                    notificationHelper.getNotification(getString(R.string.app_name), "",
                            notificationIntent,
                            "channel_info",
                            "Info",
                            NotificationManager.IMPORTANCE_MIN);
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotifications = intent.getBooleanExtra("show_notifications", true);

        preferencesManager = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        // MenuJsonHelper gets the same preferences manager and app id that notifyIfUpdateAvailable
        // reads later, so this setup must run before makeRequest.
        menuJsonHelper = new MenuJsonHelper(this, preferencesManager, appId);

        Helper helper = new Helper(this);
        if (helper.isInternetAvailable()) {
            makeRequest(Settings.getCenterMenuUrl(appId));
        }
    }

    private void makeRequest(String url) {
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();

            Response response = okHttpClient.newCall(request).execute();

            // The body is read before the status check and is consumed either way. Only a
            // successful response is parsed, and its top level is cast to a JSONObject.
            String responseBody = response.body().string();
            if (response.isSuccessful()) {
                JSONParser parser = new JSONParser();

                Object obj = parser.parse(responseBody);
                if (obj != null) {
                    JSONObject json = (JSONObject) obj;
                    menuJsonHelper.processMenuJson(json);
                }
            }

        } catch (IOException ex) {
            FlurryUtil.onError("NewMapOrDbService", "makeRequest IOException", ex);
        } catch (ParseException e) {
            FlurryUtil.onError("NewMapOrDbService", "makeRequest ParseException", e);
        }
        // Runs after the try block, so the update check still happens when the request or parse
        // fails, and then compares against whatever was stored earlier.
        notifyIfUpdateAvailable();
    }

    /**
     * An available map update takes precedence. Only when there is none is the stored server build
     * date compared with the helper's database update seconds as strings. For example, a stored
     * "1500" against 1600 gives "1600", which differs, so the database notification is shown.
     */
    private void notifyIfUpdateAvailable() {
        Helper helper = new Helper(this);
        if (helper.isMapHaveUpdate()) {
            if (showNotifications) showUpdateNotification(getString(R.string.new_offline_map_is_available));
        } else {
            String dbBuildDate = preferencesManager.loadStringPreferences("db_build_date_server_" + appId);
            String dbUpdateSeconds = String.valueOf(helper.getDbUpdateSeconds());
            if (dbUpdateSeconds.isEmpty() || !dbBuildDate.equals(dbUpdateSeconds)) {
                if (showNotifications) showUpdateNotification(getString(R.string.new_version_db_is_available));
            }
        }
    }

    private void showUpdateNotification(String needUpdateString) {
        Log.d("NewMapOrDbService", "needUpdateFromService");
        Intent notificationIntent = new Intent(this, SettingsActivity.class);
        notificationIntent.putExtra("is_from_service", true);

        // Stays 0 below Android N, where the NotificationManager importance constants do not
        // exist. The channel is named with the map-update string whichever message is shown.
        int importanceDefault = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importanceDefault = NotificationManager.IMPORTANCE_DEFAULT;
        }

        notificationHelper.createNotification(needUpdateString, getString(R.string.touch_to_renew),
                notificationIntent,
                "channel_new",
                getString(R.string.new_offline_map_is_available),
                importanceDefault);
    }
}
