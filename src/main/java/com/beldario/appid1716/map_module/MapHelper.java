/*
 * Turns marker rows, given as string maps, into MarkersSorted entries ordered for a list, and
 * parses coordinates and map borders from strings. sortData stores the saved sort type in the
 * static MarkersSorted.sortType, which every compareTo reads. It then builds one entry per row
 * with its distance in kilometres and its recommended flag, and sorts them. The coordinate getters
 * and isPointInMap fall back to 0 on missing or unparseable text.
 */
package com.beldario.appid1716.map_module;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Prefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MapHelper {
    private final int LIMIT_GOOGLE = 100;
    MyPreferencesManager myPreferencesManager;

    public MapHelper() {
    }

    public MapHelper(MyPreferencesManager myPreferencesManager) {
        this.myPreferencesManager = myPreferencesManager;
    }

    public MarkersSorted[] sortData(Location currentLocation, SparseArray<HashMap<String, String>> markersUnsortedArray) {
        final int sortType;
        // Without a preferences manager the sort type is 0, which sorts by distance.
        if (myPreferencesManager != null)
        {
            sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
            Log.d("MapHelper","sortType = "+sortType);
        }
        else
            sortType = 0;

        if (markersUnsortedArray == null)
            return null;
        MarkersSorted[] markersUnsorted = new MarkersSorted[markersUnsortedArray.size()];

        final float DEFAULT_DISTANCE = 0f;

        // The sort type is static, so it must be set before Arrays.sort and applies to every
        // MarkersSorted comparison made afterwards.
        MarkersSorted.sortType = sortType;

        for (int i = 0; i < markersUnsortedArray.size(); i++) {
            // Entries are looked up by key i, so the keys are taken to run from 0 to size minus
            // one.
            HashMap<String, String> markerFromServer = markersUnsortedArray.get(i);
            Location markerLocation = new Location("itemLocation");
            markerLocation.setLatitude(MapHelper.getLatitudeFromHashMap(markerFromServer));
            markerLocation.setLongitude(MapHelper.getLongitudeFromHashMap(markerFromServer));
            float distance = DEFAULT_DISTANCE;

            if (currentLocation != null)
            {
                // distanceTo gives metres; dividing by 1000 gives kilometres, so 2500 m becomes
                // 2.5.
                distance = (currentLocation.distanceTo(markerLocation)) / 1000;
            }

            boolean isRecommended;
            String recommendedString = markerFromServer.get("recommended");
            if (recommendedString != null) {
                // Only the exact string "1" counts as recommended; any other value or a missing
                // key does not.
                isRecommended = recommendedString.equals("1");
            } else
                isRecommended = false;

            markersUnsorted[i] = new MarkersSorted(markerFromServer, distance, isRecommended);
        }

        // compareTo ranks recommended items higher and reverses the name and distance comparisons.
        // Under reverse order, recommended items come first, then names A to Z when sortType is 1,
        // otherwise the nearest first.
        Arrays.sort(markersUnsorted, Collections.reverseOrder());

        Log.d("MapHelper","markersUnSortedArray = "+markersUnsorted.length);
        return markersUnsorted;
    }


    public static double getLatitudeFromHashMap(HashMap<String, String> hashMap){
        // Returns 0.0 for a null map, a missing latitude key or text that does not parse as a
        // double.
        double lat = 0.0;
        if (hashMap != null) {
            String latString = hashMap.get("latitude");
            if (latString != null){
                try {
                    lat = Double.parseDouble(latString);
                }catch (NumberFormatException ignored){
                    return lat;
                }
            }
        }
        return lat;
    }
    public static double getLongitudeFromHashMap(HashMap<String, String> hashMap){
        // Same fallbacks as the latitude getter, applied to the longitude key.
        double lon = 0.0;
        if (hashMap != null) {
            String lonString = hashMap.get("longitude");
            if (lonString != null){
                try {
                    lon = Double.parseDouble(lonString);
                }catch (NumberFormatException ignored){
                    return lon;
                }
            }
        }
        return lon;
    }
    public static boolean isPointInMap(double latitude, double longitude) {
        String left = Prefs.getLeftBorder();
        String bottom = Prefs.getBottomBorder();
        String right = Prefs.getRightBorder();
        String top = Prefs.getTopBorder();

        // An empty or unparseable border stays 0.
        double left_border = 0, bottom_border = 0, right_border = 0, top_border = 0;
        if (!left.equals(""))
        {
            try {
                left_border = Double.parseDouble(left);
            }catch (NumberFormatException ignored){
            }
        }
        if (!bottom.equals(""))
        {
            try {
                bottom_border = Double.parseDouble(bottom);
            }catch (NumberFormatException ignored){
            }
        }
        if (!right.equals(""))
        {
            try {
                right_border = Double.parseDouble(right);
            }catch (NumberFormatException ignored){
            }
        }
        if (!top.equals(""))
        {
            try {
                top_border = Double.parseDouble(top);
            }catch (NumberFormatException ignored){
            }
        }

        // Bounds are strict, so a point exactly on a border is outside. With left 10, right 20,
        // bottom 40 and top 50, latitude 45 and longitude 15 is inside but longitude 10 is not. If
        // both borders of an axis are 0, no point passes.
        return (left_border < longitude && longitude < right_border) &&
                (bottom_border < latitude && latitude < top_border);
    }

}
