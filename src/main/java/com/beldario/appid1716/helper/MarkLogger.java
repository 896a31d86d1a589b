/*
 * Holds one tag from construction and writes the fixed message "mark" to the debug log.
 */
package com.beldario.appid1716.helper;

import android.util.Log;

/**
 * The project's own small logger: each mark() logs a mark under the tag.
 */
public class MarkLogger {

    private final String tag;

    public MarkLogger(String tag) {
        this.tag = tag;
    }

    public void mark() {
        Log.d(tag, "mark");
    }
}
