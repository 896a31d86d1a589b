/*
 * Downloads the app's config JSON for the app id from Settings and saves it as
 * config2_<appId>.json in the private files directory. onCreate runs first and, on Android O and
 * later, puts the service in the foreground with a minimum-importance notification that opens
 * SplashActivity. onHandleIntent then queues a single OkHttp call through downloadFile. The call
 * is asynchronous, so the write happens on OkHttp's thread after onHandleIntent has returned, and
 * a failed or unsuccessful request leaves the existing file unchanged.
 */
package com.beldario.appid1716.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1716.R;
import com.beldario.appid1716.activities.SplashActivity;
import com.beldario.appid1716.helper.NotificationHelper;
import com.beldario.appid1716.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ConfigService extends IntentService {

    private NotificationHelper notificationHelper;

    public ConfigService() {
        super("ConfigService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("ConfigService", "onCreate");
        notificationHelper = new NotificationHelper(this);

        // The foreground notification is posted only on Android O and later; on older versions the
        // service runs without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent intent = new Intent(this, SplashActivity.class);
            Notification notification = notificationHelper.getNotification(
                    this.getString(R.string.app_name),
                    "",
                    intent, "channel_info", "Info", NotificationManager.IMPORTANCE_MIN);

            // Id 2 identifies this notification, so a later startForeground or notify with the
            // same id replaces it.
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("ConfigService", "onHandleIntent");
        String appId = new Settings().getAppId(this);
        downloadFile("http://data.mapvendor.example/api/GetDetailsJ?appId=" + appId + "&v=2", "config2_" + appId + ".json");
    }

    private void downloadFile(String url, final String filename) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        // Only the connect timeout is changed here, to 15 seconds.
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException throwable) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {

                    // string() reads the whole body into memory before anything is written, so a
                    // reply that breaks off while being read never reaches the file.
                    String xmlFile = response.body().string();

                    String pathString = getFilesDir().getAbsolutePath() + "/" + filename;
                    File file = new File(pathString);
                    try {
                        FileUtils.writeStringToFile(file, xmlFile);
                    } catch (IOException e) {
                        // This callback runs on okhttp's thread: the toast is shown on the main one.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ConfigService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } else {
                    // A non-success reply is not written, and closing its body releases the
                    // connection.
                    response.body().close();
                }
            }
        });
    }
}
