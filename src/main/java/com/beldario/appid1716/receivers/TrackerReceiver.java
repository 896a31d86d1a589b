/*
 * Turns tracking off: a broadcast whose action is "stop" stores false under
 * PreferenceKeys.TRACKING_ENABLED through MyPreferencesManager, while any other action, or a null
 * intent, leaves the preferences untouched.
 */
package com.beldario.appid1716.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1716.activities.PreferenceKeys;
import com.beldario.appid1716.helper.MyPreferencesManager;

public class TrackerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TrackerReceiver", "onReceive");
        if (intent != null) {
            if (intent.getAction().equals("stop")) {
                new MyPreferencesManager(context).saveBooleanPreferences(PreferenceKeys.TRACKING_ENABLED, false);
            }
        }
    }
}
