/*
 * Fetches three JSON documents in the background and saves each one as text, under a fixed name,
 * in the app's private files directory. onHandleIntent builds the request URLs, two carrying the
 * device's language code and one the app id from Settings, and passes each to downloadFile.
 * downloadFile only queues the call on OkHttp and returns, so the three downloads run in parallel
 * and may finish after the service has stopped, each callback writing its own file. A failed call
 * or a non-success reply leaves any earlier copy of that file as it was.
 */
package com.beldario.appid1716.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1716.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class BinderService extends IntentService {

    public BinderService() {
        super("BinderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Locale.getLanguage gives the bare language code, for example "en" on a device set to
        // English, and both relation requests pass it as lang.
        String langCode = Locale.getDefault().getLanguage();
        downloadFile("http://data.mapvendor.example/appsRelations/api/getList/module/35561/v/1/?lang=" + langCode, "relations.json");
        downloadFile("http://api.data.mapvendor.example/api.php?action=getRelation&relationVersion=3&lang=" + langCode, "relations2.json");
        String appId = new Settings().getAppId(this);
        // The config file name repeats the app id, so each app id keeps its own
        // config2_<appId>.json.
        downloadFile("http://data.mapvendor.example/api/GetDetailsJ?appId=" + appId + "&v=2", "config2_" + appId + ".json");

    }

    private void downloadFile(String url, final String filename) {
        Log.d("BinderService", "url: " + url);
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException throwable) {
                Log.e("BinderService", "Can't download file");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {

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
                                Toast.makeText(BinderService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } else {
                    response.body().close();
                }
            }
        });
    }
}
