/*
 * The constructor does all the work: it wraps an ACTION_VIEW intent for the parsed link in a
 * chooser and starts it at once.
 */
package com.beldario.appid1716.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link (e.g. a geo: address) in an app the user picks from the system chooser.
 */
public class IntentChooser {

    /**
     * @param title    the chooser's title; null for the system's
     * @param mimeType not used: the system tells the link's type
     */
    public IntentChooser(Context context, String link, String title, String mimeType) {
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), title);
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
