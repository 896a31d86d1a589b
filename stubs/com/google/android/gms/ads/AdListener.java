// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (the SDK is not served here).
package com.google.android.gms.ads;

/**
 * Ad load callbacks, delivered on the main thread. Both do nothing unless overridden.
 */
public abstract class AdListener {

    /**
     * The SDK's AdListener also has onAdOpened and onAdClosed, which this stub lacks.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
