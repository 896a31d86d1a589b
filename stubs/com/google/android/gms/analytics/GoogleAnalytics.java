// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (the SDK is not served here).
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The one analytics instance per app; it hands out trackers by tracking id.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
