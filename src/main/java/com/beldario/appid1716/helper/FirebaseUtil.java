/*
 * An instance method that writes the event name and the Bundle's string form to the debug log.
 */
package com.beldario.appid1716.helper;

import android.os.Bundle;
import android.util.Log;

/**
 * Firebase analytics events; with no analytics SDK in the app they go to the log.
 */
public class FirebaseUtil {

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseUtil", name + " " + params);
    }
}
