/*
 * Static helpers that write events to the debug log, and errors to the error log with their id,
 * message and exception stack trace.
 */
package com.beldario.appid1716.helper;

import android.util.Log;

import java.util.Map;

/**
 * Flurry analytics events and errors; with no analytics SDK in the app they go to the log.
 */
public class FlurryUtil {

    public static void logEvent(String event, Map<String, String> params) {
        Log.d("FlurryUtil", event + " " + params);
    }

    public static void onError(String errorId, String message, Exception e) {
        Log.e("FlurryUtil", errorId + ": " + message, e);
    }
}
