/*
 * Counts main-screen openings in a stored counter and, on every fifth one, requests an
 * interstitial that shows itself as soon as it loads. The counter is saved on every onCreate, so
 * recreating the activity, for example on rotation, advances it too.
 */
package com.beldario.appid1716.activities;

import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1716.helper.AdmobUtil;
import com.beldario.appid1716.helper.Prefs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Requests an interstitial on the main screen by the same rule as BaseActivity2: the shared
 * "ads_counter" runs 1..5 and the ad is requested on the fifth screen, while "is_show_ads" is "1",
 * there is no offline map access and the user is not premium.
 */
public abstract class InterstitialAdActivity extends MapBaseActivity {
    private InterstitialAd interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int adsCounter = preferences.loadIntPreferences("ads_counter");
        // Example: a stored 0 or 1 becomes 2, a stored 4 becomes 5, and a stored 5 resets to 1
        // whether or not the ad was allowed. An ad is therefore considered once in every five
        // openings.
        if (adsCounter == 5) {
            if (canShowAds()) {
                loadInterstitial();
            }
            adsCounter = 1;
        } else {
            // A stored 0 means unset and counts as 1.
            adsCounter = Math.max(adsCounter, 1) + 1;
        }
        preferences.saveIntPreferences("ads_counter", adsCounter);
    }

    protected boolean canShowAds() {
        // All three must hold: the string flag must be exactly "1", the offline map access value
        // must be 0 and Prefs must not report premium.
        return preferences.loadStringPreferences("is_show_ads").equals("1")
                && preferences.loadIntPreferences("offline_map_access") == 0
                && !Prefs.isPremium();
    }

    private void loadInterstitial() {
        Log.d("InterstitialAdActivity", "load interstitial");
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(preferences.loadStringPreferences("admob_number"));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // isLoaded is checked again before show, and the ad appears whenever loading
                // finishes.
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load is only reported as an analytics event carrying appId and the
                // error code; it is not retried.
                sendEvent("errors", "ad main", appId + ": " + errorCode);
            }
        });
        interstitial.loadAd(AdmobUtil.getRequest());
    }
}
