// Part of the Google Mobile Ads stand-in (com.google.android.gms.ads): how a load ends with no ad network.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Ends a load the way the SDK does when nothing fills: onAdFailedToLoad(ERROR_CODE_NO_FILL), posted
 * on the main looper to whichever listener is set by then.
 */
abstract class NoFill implements Runnable {

    void load(String adUnitId, AdRequest request) {
        Log.d("Ads", "load " + adUnitId + " " + request + ": no fill");
        // Fails on the next main-looper turn, with none of the SDK's network delay.
        new Handler(Looper.getMainLooper()).post(this);
    }

    abstract AdListener listener();

    @Override
    public void run() {
        AdListener listener = listener();
        if (listener != null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }
}
