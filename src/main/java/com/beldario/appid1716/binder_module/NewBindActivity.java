/*
 * Shows countries with their cities in an expandable list fetched from a remote catalog, and opens
 * a city's store page when it is tapped. onCreate sets the layout and finds the spinner before
 * calling requestCountries, which uses both. requestCountries picks a language code and enqueues
 * an OkHttp call. Its callbacks hop to the UI thread, hide the spinner, and either show an error
 * toast or hand the body to parseCountries. parseCountries fills the parallel groupData and
 * childData lists, installs the adapter and wires the child click that builds the store intent.
 */
package com.beldario.appid1716.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beldario.appid1716.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBindActivity extends AppCompatActivity {

    ExpandableListView listView;

    /**
     * One map per country, keyed "groupName", in response order.
     */
    ArrayList<Map<String, String>> groupData;
    /**
     * After parsing, this holds only the last country's cities, because it is reassigned for each
     * country.
     */
    ArrayList<Map<String, String>> currentChildren;
    /**
     * Parallel to groupData: index i holds the city maps ("cityName", "packageName") of country i.
     */
    ArrayList<ArrayList<Map<String, String>>> childData;

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_binder);

        progressBar = findViewById(R.id.new_binder_progress);

        // Catches only what requestCountries throws before the call is enqueued; network failures
        // arrive later in onFailure.
        try {
            requestCountries();
        } catch (Exception e) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.offline_maps));
        }
    }

    /**
     * Expects a JSON array of objects, each with "country_name" and a "country_array" of objects
     * with "name" and "package". A missing key makes get throw JSONException, which the caller
     * turns into a "Json error" toast. A null result leaves the screen unchanged.
     */
    public void parseCountries(String result) throws JSONException {

        if (result != null) {

            JSONArray countryArray = new JSONArray(result); // получаем массив стран
            groupData = new ArrayList<>();
            childData = new ArrayList<>();

            for (int i = 0; i < countryArray.length(); i++) {

                JSONObject country = (JSONObject) countryArray.get(i);
                Map<String, String> countryRow = new HashMap<>();
                countryRow.put("groupName", country.get("country_name").toString());
                groupData.add(countryRow);

                JSONArray cityArray = (JSONArray) country.get("country_array");

                // A new list per country, so each childData entry keeps its own cities.
                currentChildren = new ArrayList<>();
                for (int k = 0; k < cityArray.length(); k++) {
                    JSONObject city = (JSONObject) cityArray.get(k);
                    Map<String, String> cityRow = new HashMap<>();
                    cityRow.put("cityName", city.get("name").toString());
                    cityRow.put("packageName", city.get("package").toString());
                    currentChildren.add(cityRow);
                }

                childData.add(currentChildren);
            }
            // Called only after the loop, so the adapter receives the complete groupData and
            // childData.
            ExpandableCityAdapter adapter = new ExpandableCityAdapter(this, groupData, childData, currentChildren);
            listView = findViewById(R.id.new_binder_listview);
            listView.setAdapter(adapter);

            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // groupData and childData are built in the same loop, so list positions index
                    // straight into childData.
                    String packageName = childData.get(groupPosition).get(childPosition).get("packageName");

                    try {
                        NewBindActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));
                    } catch (ActivityNotFoundException anfe) {
                        NewBindActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));
                    }

                    // Returning false reports the click as unhandled, so the list's default
                    // child-click handling still runs.
                    return false;
                }
            });

            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // false keeps the default expand and collapse behaviour for group headers.
                    return false;
                }
            });
        }
    }

    /**
     * Shows the spinner, then sends the request asynchronously; this method returns before any
     * response arrives.
     */
    private void requestCountries() throws Exception {
        progressBar.setVisibility(View.VISIBLE);

        // The device language is checked against nine codes and falls back to "en". For example,
        // "ja" yields "ja", while "uk" stays "en". At most one comparison can match.
        String lang = "en";

        if (Locale.getDefault().getLanguage().equals("de"))
            lang  = "de";
        if (Locale.getDefault().getLanguage().equals("es"))
            lang  = "es";
        if (Locale.getDefault().getLanguage().equals("fr"))
            lang  = "fr";
        if (Locale.getDefault().getLanguage().equals("it"))
            lang  = "it";
        if (Locale.getDefault().getLanguage().equals("ja"))
            lang  = "ja";
        if (Locale.getDefault().getLanguage().equals("ko"))
            lang  = "ko";
        if (Locale.getDefault().getLanguage().equals("pt"))
            lang  = "pt";
        if (Locale.getDefault().getLanguage().equals("ru"))
            lang  = "ru";
        if (Locale.getDefault().getLanguage().equals("zh"))
            lang  = "zh";

        Request request = new Request.Builder()
                .url("http://catalog.example/appsRelations/api/getlist/lang/" + lang + "/module/5868/v/2")
                .build();

        // Set before enqueue, so this request uses the 15-second connect timeout.
        client.setConnectTimeout(15, TimeUnit.SECONDS);

        // OkHttp runs these callbacks on a background thread, so every view change is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

                NewBindActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(NewBindActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // The body is read here, off the UI thread, because string() performs I/O. The
                // status code is not checked, so a non-JSON error body ends in the "Json error"
                // toast.
                final String result = response.body().string();

                NewBindActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Hidden before parsing, so the spinner disappears even if parsing
                            // throws.
                            progressBar.setVisibility(View.GONE);
                            parseCountries(result);
                        } catch (JSONException e) {
                            Toast.makeText(NewBindActivity.this, "Json error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
