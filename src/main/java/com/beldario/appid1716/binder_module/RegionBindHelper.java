/*
 * Handles choosing a map region and testing coordinates against regions. launchRegion logs the
 * choice, stores the id as APP_ID, adds it to the visited-region set, applies that region's menu
 * JSON, and then starts StartActivity. findRegionAt reads a relations JSON file, finds the first
 * region whose box contains a point, and reports its name and id to the callback set with
 * setCallback. isWithinBorders tests a point against four borders read from preferences in the
 * constructor; call loadBorders again to pick up later changes.
 */
package com.beldario.appid1716.binder_module;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1716.callbacks.AnalyticsSink;
import com.beldario.appid1716.callbacks.KeyValueListener;
import com.beldario.appid1716.helper.LogUtils;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.objects.MyGeoPoint;
import com.beldario.appid1716.start.MenuJsonHelper;
import com.beldario.appid1716.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RegionBindHelper {

    /**
     * Selects the analytics action label that launchRegion sends.
     */
    public enum BindSource {BinderModule, MapBinding, Drawer, Scheme}

    /**
     * When non-null, loadRegionData returns it instead of reading the file.
     */
    Object cachedData = null;

    private MyPreferencesManager preferences;

    /**
     * Receives the name and id of the first region matched by findRegionAt; with no callback set,
     * a match is silently dropped.
     */
    private KeyValueListener callback;

    /**
     * All four borders default to 0.0. With every border at 0, isWithinBorders is false for every
     * point, because 0 < lng < 0 cannot hold.
     */
    private double leftBorder = 0.0;
    private double bottomBorder = 0.0;
    private double rightBorder = 0.0;
    private double topBorder = 0.0;

    public RegionBindHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;

        loadBorders();
    }

    /**
     * Each border is handled on its own. A null or empty value keeps the current field, and a
     * value that will not parse resets it to 0.0. For example, "12.5" gives 12.5, while "abc"
     * gives 0.0.
     */
    public void loadBorders() {

        String left = preferences.loadStringPreferences("map_border_left");
        String bottom = preferences.loadStringPreferences("map_border_bottom");
        String right = preferences.loadStringPreferences("map_border_right");
        String top = preferences.loadStringPreferences("map_border_top");

        if (left != null && !left.equals("")) {
            try {
                leftBorder = Double.parseDouble(left);
            } catch (NumberFormatException e) {
                leftBorder = 0.0;
            }
        }

        if (bottom != null && !bottom.equals("")) {
            try {
                bottomBorder = Double.parseDouble(bottom);
            } catch (NumberFormatException e) {
                bottomBorder = 0.0;
            }
        }

        if (right != null && !right.equals("")) {
            try {
                rightBorder = Double.parseDouble(right);
            } catch (NumberFormatException e) {
                rightBorder = 0.0;
            }
        }

        if (top != null && !top.equals("")) {
            try {
                topBorder = Double.parseDouble(top);
            } catch (NumberFormatException e) {
                topBorder = 0.0;
            }
        }
    }

    public void launchRegion(AnalyticsSink analytics, Activity activity, String id, String name, MyGeoPoint geoPoint, BindSource source) {
        // BinderModule logs "item click", MapBinding "map click", Scheme "scheme click", and
        // Drawer, as the fallback, "drawer click", each with the label "ID = " plus the id.
        analytics.sendEvent("region", source.equals(BindSource.BinderModule) ? "item click" : source.equals(BindSource.MapBinding) ? "map click" : source.equals(BindSource.Scheme) ? "scheme click" : "drawer click", "ID = " + id);

        if (name != null) {
            // The name is stored per region; for example, id "42" uses the key
            // "region_bind_activity_name_42".
            preferences.saveStringPreferences("region_bind_activity_name_" + id, name);
        }

        // Меняем ID
        preferences.saveStringPreferences("APP_ID", id);

        //Добавление id посещенного региона в список
        Set<String> cache = preferences.loadStringSet("region_click_id");
        // No saved set yet means starting a new one. Because it is a set, revisiting a region adds
        // no duplicate.
        if (cache == null) {
            cache = new HashSet<>();
        }
        cache.add(id);
        preferences.saveStringSet("region_click_id", cache);

        // Перенаправляем на стартовую активити с нужным id
        Intent intent = new Intent(activity, StartActivity.class);
        // These flags, plus the optional geo point, tell StartActivity what to do once it starts.
        intent.putExtra("is_need_easymap_activity", true);
        intent.putExtra("refresh_map", true);

        if (geoPoint != null)
            intent.putExtra("my_geo_point", geoPoint);

        // The region's menu JSON is applied before StartActivity is launched, and only when
        // loadJson returns a non-null object.
        MenuJsonHelper menuJsonHelper = new MenuJsonHelper(activity, preferences, id);

        Object menuJson = menuJsonHelper.loadJson();
        if (menuJson != null) {
            menuJsonHelper.applyJson((JSONObject) menuJson);
        }

        activity.startActivity(intent);
    }

    public void setCallback(KeyValueListener callback) {
        this.callback = callback;
    }

    /**
     * Scans the regions in file order and stops at the first match. Entries that are null or lack
     * any of the four coordinates are skipped. A matching entry without a name or id ends the
     * search without calling the callback. An unreadable or unparsable file returns silently.
     */
    public void findRegionAt(double lat, double lng, String relationsPath) {
        Object jsonObj = loadRegionData(relationsPath);

        if (jsonObj == null)
            return;

        JSONArray countryArray = (JSONArray) jsonObj;

        for (int i = 0; i < countryArray.size(); i++) {
            JSONObject countryJson = (JSONObject) countryArray.get(i);

            if (countryJson == null)
                continue;

            Object coord1Obj = countryJson.get("coordinate_1");
            Object coord2Obj = countryJson.get("coordinate_2");
            Object coord3Obj = countryJson.get("coordinate_3");
            Object coord4Obj = countryJson.get("coordinate_4");

            if (coord1Obj == null)
                continue;

            if (coord2Obj == null)
                continue;

            if (coord3Obj == null)
                continue;

            if (coord4Obj == null)
                continue;

            double coord1 = Double.valueOf(coord1Obj.toString());
            double coord2 = Double.valueOf(coord2Obj.toString());
            double coord3 = Double.valueOf(coord3Obj.toString());
            double coord4 = Double.valueOf(coord4Obj.toString());

            // Coordinates 1 and 3 bound longitude and 2 and 4 bound latitude, all strictly. For
            // example, a box of 10, 40, 20, 50 contains lat 45, lng 15, but not lng 10, which lies
            // on the edge.
            if (!(coord1 < lng && coord3 > lng && coord2 < lat && coord4 > lat))
                continue;

            Object nameObj = countryJson.get("name");
            if (nameObj == null)
                return;

            String name = nameObj.toString();

            Object idObj = countryJson.get("id");
            if (idObj == null)
                return;

            String id = idObj.toString();

            if (callback != null)
                callback.onKeyValue(name, id);

            break;
        }
    }

    /**
     * Returns the parsed root element, or null if the file cannot be read or parsed. The caller
     * casts that root to a JSONArray.
     */
    private Object loadRegionData(String path) {
        // проверка наличия кэша
        if (cachedData != null)
            return cachedData;

        // чтение из файла всего
        String rawData;
        try {
            // Reads the whole file into memory using the platform default charset.
            rawData = FileUtils.readFileToString(new File(path));
        } catch (IOException e) {
            Log.d("BindHelper", "File read failed: " + e.toString());
            return null;
        }

        // парсинг json с проверкой и получением массива стран
        JSONParser parser = new JSONParser();
        Object jsonMainElement;
        try {
            jsonMainElement = parser.parse(rawData);
        } catch (ParseException e) {
            return null;
        }

        return jsonMainElement;
    }

    /**
     * All comparisons are strict, so points on a border count as outside. For example, with left
     * 10, right 20, bottom 40 and top 50, the point (45, 15) is inside, but (40, 15) is not.
     */
    public boolean isWithinBorders(double lat, double lng) {
        LogUtils.debug("BindHelper", "leftBorder: " + leftBorder);
        LogUtils.debug("BindHelper", "rightBorder: " + rightBorder);
        LogUtils.debug("BindHelper", "bottomBorder: " + bottomBorder);
        LogUtils.debug("BindHelper", "topBorder: " + topBorder);
        LogUtils.debug("BindHelper", "longitude: " + lng);
        LogUtils.debug("BindHelper", "latitude: " + lat);

        return leftBorder < lng && lng < rightBorder && lat > bottomBorder && lat < topBorder;
    }
}
