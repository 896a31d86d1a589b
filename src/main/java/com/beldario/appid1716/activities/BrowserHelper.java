/*
 * Gives a static entry point that hands each url to a new AppListProvider.
 */
package com.beldario.appid1716.activities;

import android.content.Context;

import com.beldario.appid1716.ads.AppListProvider;

public class BrowserHelper {

    /**
     * Opens the url in a browser, as the promo's links open.
     */
    public static void openUrl(Context context, String url) {
        new AppListProvider().openLink(context, url);
    }
}
