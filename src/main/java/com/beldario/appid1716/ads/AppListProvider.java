/*
 * Builds the fixed list of promoted apps and opens store pages or links for them. getApps makes a
 * fresh list from string and drawable resources each time it is called. openMarket and openLink
 * start view intents and recover when no app handles them. canShowAds combines the premium flag
 * with a connectivity check.
 */
package com.beldario.appid1716.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.beldario.appid1716.R;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.Prefs;
import com.beldario.appid1716.start.AppEntry;

import java.util.ArrayList;

public class AppListProvider {

    /**
     * Returns a new list on every call, in a fixed order: trip planner, city guides, offline maps.
     * The 0 and 5 values match the entry types that NativeAdBuilder's click handler branches on.
     */
    public ArrayList<AppEntry> getApps(Context context) {
        ArrayList<AppEntry> apps = new ArrayList<>();
        apps.add(new AppEntry(context.getString(R.string.trip_planner),
                context.getString(R.string.trip_planner),
                "com.beldario.tripplanner",
                0,
                R.drawable.trip_planner_icon,
                R.drawable.trip_planner_no_bg,
                Color.parseColor("#064cff")));
        apps.add(new AppEntry(context.getString(R.string.city_guides),
                context.getString(R.string.city_guides) + ". " + context.getString(R.string.two_thousands_cities_in_one_app),
                "com.beldario.cityguides",
                0,
                R.drawable.guides_icon,
                R.drawable.guide_no_bg,
                Color.parseColor("#f4574b")));

        apps.add(new AppEntry(context.getString(R.string.offline_maps),
                context.getString(R.string.get_all_offline_world_maps),
                "com.beldario.appid1716",
                5,
                R.drawable.icon,
                R.drawable.maps_no_bg,
                Color.parseColor("#006756")));

        return apps;
    }

    public void openMarket(Context context, String id) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + id));
            context.startActivity(intent);
        }
    }

    /**
     * Any exception from parsing the link or starting the activity, such as no app for the scheme,
     * ends in a long error toast and is not rethrown.
     */
    public void openLink(Context context, String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both conditions must hold, so premium users never get ads, and neither do users who are
     * offline.
     */
    public boolean canShowAds(Context context) {
        Helper h = new Helper(context);
        boolean isInternetAvailable = h.isInternetAvailable();
        return !Prefs.isPremium() && isInternetAvailable;
    }
}
