/*
 * Logs an analytics event carrying the source, then starts NewBindActivity from Prefs.context.
 */
package com.beldario.appid1716.helper;

import android.content.Intent;

import com.beldario.appid1716.binder_module.NewBindActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app catalogue of offline maps (NewBindActivity), opened from promos anywhere in the app.
 */
public class AllInOne {
    /**
     * @param source where the user came from, for the analytics event
     */
    public static void openInAppStore(String source) {
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        FlurryUtil.logEvent("in app store", params);
        Intent intent = new Intent(Prefs.context, NewBindActivity.class);
        // Starting an activity from a context that need not be an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Prefs.context.startActivity(intent);
    }
}
