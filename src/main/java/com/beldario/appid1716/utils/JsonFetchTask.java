/*
 * Downloads a URL off the main thread, parses the body as JSON, and then calls onFetched with the
 * result or onFetchFailed when there is none. Subclasses supply the two callbacks. doInBackground
 * produces the value, and onPostExecute hands it to dispatchResult, which picks the callback.
 */
package com.beldario.appid1716.utils;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class JsonFetchTask extends AsyncTask {

    public abstract void onFetched(JsonElement result);

    public abstract void onFetchFailed();

    @Override
    protected void onPreExecute() {
    }

    @Override
    public Object doInBackground(Object[] params) {
        // Expects the task to be run with a String[] whose first element is the URL.
        String[] strings = (String[]) params;
        return fetchJson(strings);
    }

    @Override
    protected void onPostExecute(Object result) {
        dispatchResult((JsonElement) result);
    }

    public JsonElement fetchJson(String... url) {
        OkHttpClient client = new OkHttpClient();
        Request request = null;
        try {
            request = new Request.Builder().url(url[0]).build();
            Response response = client.newCall(request).execute();

            // A non-2xx status, a network error and unparseable JSON all come back as null, which
            // dispatchResult turns into onFetchFailed.
            if (!response.isSuccessful()) {
                response.close();
                return null;
            } else {
                ResponseBody body = response.body();
                String jsonData = body.string();
                return new JsonParser().parse(jsonData);
            }
        } catch (Exception e) {
            return null;
        }
    }

    protected void dispatchResult(JsonElement result) {
        super.onPostExecute(result);
        if (result != null) {
            onFetched(result);
        } else {
            onFetchFailed();
        }
    }
}
