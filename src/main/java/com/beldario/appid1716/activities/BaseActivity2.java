/*
 * Base for secondary screens that titles the action bar, counts screen openings in preferences,
 * sometimes loads a full-screen ad and forwards analytics events. onCreate reads settings through
 * MyPreferencesManager and calls the subclass's setTag. It then titles the action bar from the
 * "title" extra or from setActionBarTitle, and advances the stored sub_activity_counter and
 * ads_counter. Each resume paints the action bar with the color from BackgroundColorProvider and
 * adds an up arrow, and the home item finishes the screen. sendEvent goes to Flurry on the UI
 * thread, and sendFirebaseEvent goes to FirebaseUtil.
 */
package com.beldario.appid1716.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid1716.callbacks.AnalyticsSink;
import com.beldario.appid1716.helper.AdmobUtil;
import com.beldario.appid1716.helper.FirebaseUtil;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.helper.SubInterface;
import com.beldario.appid1716.theme.BackgroundColorProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity2 extends AppCompatActivity implements AnalyticsSink, SubInterface {

    final String LOG_TAG = "SubActivity";
    private int activityCounter = 0;

    private int adsCounter;
    private InterstitialAd interstitial;
    private int isNeedAskRateApp;

    private String tempAdmobNumber = "ADMOB_INTERSTITIAL_UNIT_ID_PLACEHOLDER";

    private String admobNumberForSingleGuide = "ADMOB_SINGLE_GUIDE_UNIT_ID_PLACEHOLDER";
    private FirebaseUtil firebaseUtil;

    public String TAG = "SubActivity";

    public MyPreferencesManager myPreferencesManager;

    private HashMap<Integer, Object> otherCities = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseUtil = new FirebaseUtil();
        myPreferencesManager = new MyPreferencesManager(this);
        // Subclasses get setTag right after the preferences manager exists and before the action
        // bar is set up.
        setTag();

        String isShowAds = myPreferencesManager.loadStringPreferences("is_show_ads");
        String admobNumber = myPreferencesManager.loadStringPreferences("admob_number");
        int offlineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The extra wins: setActionBarTitle runs only when the launching intent has no
                // "title" string, and nothing is set when there is no support action bar.
                String title = getIntent().getStringExtra("title");
                if (title != null) {
                    actionBar.setTitle(title);
                } else {
                    setActionBarTitle();
                }
            }
        }

        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");

        // The counter is read, incremented and written back on every creation, so a recreation
        // such as a rotation also counts as an opening.
        activityCounter++;
        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);

        // An interstitial is shown on every fifth screen
        adsCounter = myPreferencesManager.loadIntPreferences("ads_counter");
        // A stored 0 is treated as 1. From 0 the screens save 2, 3, 4 and 5. The fifth screen sees
        // 5, may load an ad and saves 1, and after that the cycle runs 1 to 5.
        if (adsCounter == 0) {
            adsCounter = 1;
        }
        if (adsCounter == 5) {

            // The ad is requested only when is_show_ads is "1" and offline_map_access is 0. Either
            // way the counter resets to 1 at five, so a skipped ad is not retried on the next
            // screen.
            if (isShowAds.equals("1") && offlineMapAccess == 0) {

                Log.d(LOG_TAG, "Показ рекламы включен");

                // Create the interstitial.
                interstitial = new InterstitialAd(this);
                // The unit id is the value stored under admob_number.
                interstitial.setAdUnitId(admobNumber);

                // Create ad request.
                AdRequest adRequest = AdmobUtil.getRequest();

                // Begin loading your interstitial.
                interstitial.loadAd(adRequest);

                // Set the AdListener.
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The ad is shown as soon as loading finishes, over whatever this screen
                        // shows at that moment.
                        displayInterstitial();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Load failures are reported as an "errors" event whose value joins the
                        // app id and the SDK error code, e.g. "<id>: 3".
                        String id = new Settings().getAppId(BaseActivity2.this);
                        sendEvent("errors", "ad main", id + ": " + String.valueOf(errorCode));
                    }
                });

            }
            adsCounter = 1;
        } else {
            adsCounter++;
        }
        myPreferencesManager.saveIntPreferences("ads_counter", adsCounter);
    }

    /**
     * Shows the ad only once it has finished loading. It is called from onAdLoaded.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                BackgroundColorProvider colorUtil = new BackgroundColorProvider(this);
                actionBar.setBackgroundDrawable(new ColorDrawable(colorUtil.getColor()));
                // The color is applied again on every resume, so a color changed on another screen
                // shows when the user comes back. The up arrow enabled here is handled in
                // onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(true);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen instead of opening a parent activity. Other items go
            // to the superclass.
            case android.R.id.home:
                Log.d(LOG_TAG, "home click");
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing on these screens.
     */
    @Override
    public void loadLeftMenu() {
    }

    /**
     * Установка названия активити на ActionBar
     */
    @Override
    public abstract void setActionBarTitle();

    public abstract void setTag();

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void sendEvent(String eventName, String key, String value) {
        // Null or empty values become "load", so sendEvent(name, key) logs {key: "load"}.
        value = value == null || value.isEmpty() ? "load" : value;
        final Map<String, String> params = new HashMap<>();
        params.put(key, value);
        // The Flurry call is posted to the UI thread, so callers such as ad callbacks may use it
        // from elsewhere. The map is built before posting and is not touched afterwards.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, params);
            }
        });

    }

    @Override
    public void sendFirebaseEvent(String eventName) {
        // Firebase events carry an empty Bundle, so only the event name is recorded.
        firebaseUtil.logEvent(eventName, new Bundle());
    }

    public void sendEvent(String eventName, String key) {
        sendEvent(eventName, key, null);
    }

}
