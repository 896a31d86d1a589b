/*
 * Sends debug messages straight to the Android log.
 */
package com.beldario.appid1716.helper;

import android.util.Log;

public class LogUtils {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
