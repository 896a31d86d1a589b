package com.beldario.appid1716.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a link (e.g. a geo: address) in an app the user picks from the system chooser.
 */
public class IntentChooser {

    /**
     * @param title    the chooser's title; null for the system's
     * @param mimeType the link's type; null to let the system tell
     */
    public IntentChooser(Context context, String link, String title, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mimeType == null) {
            intent.setData(Uri.parse(link));
        } else {
            intent.setDataAndType(Uri.parse(link), mimeType);
        }
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }
    }
}
