package com.beldario.appid1716.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class BrowserHelper {

    /**
     * Opens the url in a browser; without one only a toast is shown.
     */
    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Error. No browser.", Toast.LENGTH_LONG).show();
        }
    }
}
