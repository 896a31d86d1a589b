// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (the SDK is not served here).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends hits for one tracking id. With no analytics service here, a hit is written to the log.
 */
public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        Log.d("GAv4", "hit " + hit);
    }
}
