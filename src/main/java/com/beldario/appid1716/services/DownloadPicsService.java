/*
 * Downloads preview pictures, one for each id in the "server_ids" extra, into a per-app pics
 * folder under Helper.getMobotexFolder, naming each file <id>.jpg. onHandleIntent creates the
 * folder and places an empty .nomedia file in it through addNoMediaFile. It then fetches the ids
 * one after another with blocking OkHttp calls on the service's worker thread. Pictures already on
 * disk are skipped, so a later run fetches only what is missing, and the first exception ends the
 * whole run.
 */
package com.beldario.appid1716.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import okio.BufferedSink;
import okio.Okio;

import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadPicsService extends IntentService {

    public DownloadPicsService() {
        super("DownloadPicsService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        Log.d("DownloadPicsService", "onHandleIntent");

        if (workIntent == null) return;
        ArrayList<String> server_ids = workIntent.getStringArrayListExtra("server_ids");
        OkHttpClient client = new OkHttpClient();

        // The width goes into the URL's size segment, so with 204 every request asks for a 204x204
        // picture.
        int imageWidth = 204;

        String appId = new Settings().getAppId(this);
        Helper helper = new Helper(this);
        File dir = new File(helper.getMobotexFolder() + "pics/" + appId + "/");
        if (!dir.exists()) dir.mkdirs();
        // addNoMediaFile builds the same folder path on its own, so it depends on the mkdirs just
        // above having created the folder.
        addNoMediaFile(appId);
        Log.d("DownloadPicsService", "Start download: " + server_ids.size());

        for (String fileId : server_ids) {
            File file = new File(dir, fileId + ".jpg");
            try {
                if (file.exists()) {
                    continue;
                }

                String url = "http://data.mapvendor.example/files/jsonsGuidePreview/" + appId + "/pics/" + fileId + "/" + imageWidth + "x204.jpg";
                Request request = new Request.Builder().url(url).build();
                Response response = client.newCall(request).execute();
                // An error reply is no picture: nothing is saved, so a later run asks again.
                if (!response.isSuccessful()) {
                    response.body().close();
                    continue;
                }

                BufferedSink bufferedSink = Okio.buffer(Okio.sink(file));
                try {
                    bufferedSink.writeAll(response.body().source());
                } finally {
                    response.body().close();
                    bufferedSink.close();
                }
            } catch (Exception e) {
                Log.d("DownloadPicsService", "" + e.getMessage());
                // A picture that did not arrive whole is not kept.
                file.delete();
                // Because the method returns here instead of moving to the next id, every id after
                // the failed one waits for the next run.
                return;
            }
        }

        Log.d("DownloadPicsService", "End download");
    }

    private void addNoMediaFile(String appId) {
        Log.d("DownloadPicsService", "addNoMediaFile");
        Helper helper = new Helper(this);
        // A .nomedia file tells Android's media scanner to leave the pictures in this folder out
        // of the gallery.
        File mediaFile = new File(helper.getMobotexFolder() + "pics/" + appId + "/" + ".nomedia");
        if (!mediaFile.exists()) {
            Log.d("DownloadPicsService", "Nomedia file NOT exist");
            try {
                FileOutputStream out = new FileOutputStream(mediaFile);
                out.write(new byte[0]);
                out.flush();
                out.close();
            } catch (IOException e) {
                Log.e("DownloadPicsService", "File write failed: " + e.toString());
            }
        }
    }
}
