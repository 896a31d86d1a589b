/*
 * Fetches the app's menu JSON from the URL given by Settings.getCenterMenuUrl on a background
 * thread and decides where start-up continues. A network result is stored in serverJson and in
 * MenuJsonHelper, then continueStart runs. On failure noInternet is set, which later blocks the
 * database download. If a server DB build date was stored, start-up continues without JSON;
 * otherwise the JSON bundled in assets is tried, and then checkDatabaseOnError. menuJsonHelper is
 * created in onCreate, so loadMainMenu must run after it.
 */
package com.beldario.appid1716.start;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1716.helper.Settings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.parser.ParseException;

public class StartJsonActivity extends StartBaseActivity {
    private MenuJsonHelper menuJsonHelper;

    /**
     * @see StartInitActivity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuJsonHelper = new MenuJsonHelper(this, preferences, appId);
    }

    /**
     * @see #continueStart()
     * @see #checkDatabaseOnError()
     * @see StartInitActivity#serverJson
     * @see StartInitActivity#noInternet
     */
    protected void loadMainMenu() {
        Log.d("StartJsonActivity", "loadMainMenu");

        if (localSqliteHash.equals("")){
            analytics.logEvent("start_loadMainMenu", new Bundle());
        }else{
            analytics.logEvent("start_old_loadMainMenu", new Bundle());
        }

        AsyncTask<String, Void, Object> loadJson = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                return fetchJson(params);
            }

            @Override
            protected void onPostExecute(Object obj) {
                Log.d("StartJsonActivity", "onPostExecute");
                // Null covers a non-2xx status, an IOException and a JSON parse error alike.
                if (obj == null) {// (warning!) json из сети не получен
                    Log.d("StartJsonActivity", "No main json in web, try getting from asset");
                    noInternet = true;// (!) этот флаг не даёт скачивать БД
                    // A stored build date counts as enough to continue without any menu JSON.
                    if (hasServerDbBuildDate()) {
                        Log.d("StartJsonActivity", "Json inside");
                        continueStart();
                        return;
                    } else {
                        Log.d("StartJsonActivity", "No json inside");
                        obj = menuJsonHelper.loadFromAssets();
                        if (obj == null) {
                            Log.d("StartJsonActivity", "obj == null");
                            // Если json не получен и здесь, то проверяем существующую таблицу
                            // и, если в ней есть хотя бы один маркер, открываем основное окно.
                            checkDatabaseOnError();
                        }
                    }
                }
                Log.d("StartJsonActivity", "Got json from network");
                // The cast requires the parsed document to be a JSON object; this path is also
                // reached after the asset fallback.
                serverJson = (org.json.simple.JSONObject) obj;
                menuJsonHelper.setJson(serverJson);
                continueStart();
            }

            protected Object fetchJson(String... params) {
                // Each timeout is 10 seconds, so an unreachable server falls back to the offline
                // path instead of waiting indefinitely.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder().url(params[0]).build();

                try {
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        Log.e("StartJsonActivity", "Response is NOT successful");
                        response.close();
                        return null;
                    }
                    // string() reads the whole body into memory before parsing.
                    String objString = response.body().string();
                    return new org.json.simple.parser.JSONParser().parse(objString);
                } catch (IOException e) {
                    Log.e("StartJsonActivity", "" + e);
                } catch (ParseException e) {
                    Log.e("StartJsonActivity", "" + e);
                }
                return null;
            }
        };

        String menuUrl = Settings.getCenterMenuUrl(appId);
        Log.d("StartJsonActivity", "jsonUrl: " + menuUrl);
        loadJson.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{menuUrl});
    }

    /**
     * @see #loadMainMenu()
     */
    private boolean hasServerDbBuildDate() {
        // The key is per app id, e.g. "db_build_date_server_abc" for app id "abc"; any non-empty
        // stored value counts as present.
        String key = "db_build_date_server_" + appId;
        return !preferences.loadStringPreferences(key).isEmpty();
    }
}
