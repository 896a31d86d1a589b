// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd (the SDK is not served here).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * A full-screen ad. No request fills here, so it never loads and show() has nothing to show.
 */
public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    private final NoFill loader = new NoFill() {
        @Override
        AdListener listener() {
            return adListener;
        }
    };

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // An unset ad unit id is only logged as null here; the SDK throws IllegalStateException.
        loader.load(adUnitId, request);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("Ads", "The interstitial has not loaded.");
    }
}
