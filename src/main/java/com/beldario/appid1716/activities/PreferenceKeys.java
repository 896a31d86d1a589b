/*
 * Holds shared preference key names as static strings on an abstract activity whose onCreate only
 * calls InterstitialAdActivity's. Only TRACKING_ENABLED is final.
 */
package com.beldario.appid1716.activities;

import android.os.Bundle;

public abstract class PreferenceKeys extends InterstitialAdActivity {
    public static String trackerNewAbCheckedKey = "is_tracker_new_ab_checked";
    public static String trackerFirstOnKey = "is_tracker_first_on";
    public static String savedPathJsonKey = "saved_path_json";
    public static String tlkitOnKey = "is_tlkit_on";
    public static final String TRACKING_ENABLED = "is_tracking_enabled";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
