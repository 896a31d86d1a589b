/*
 * Static getters and setters over named preference keys. Each call builds a fresh
 * MyPreferencesManager on the context that init stored, so a value written through one call is
 * seen by the next read. init must run before any other method, because every accessor and
 * isDevicePower dereference that static context. The values come from the menu json or from the
 * store and purchase flow, and the class only reads and writes them by key. The exception is
 * isDevicePower, which asks the system instead of the preferences.
 */
package com.beldario.appid1716.helper;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Static app settings, kept in the same preferences as MyPreferencesManager. App hands over the
 * application context before anything reads them.
 */
public class Prefs {
    static Context context;

    public static void init(Context appContext) {
        // Keeps the application context rather than the caller's, so the static field does not
        // keep an activity alive after that activity is gone.
        context = appContext.getApplicationContext();
    }

    static MyPreferencesManager preferences() {
        // A new manager on each call rather than a cached one, so the static context is read anew
        // every time.
        return new MyPreferencesManager(context);
    }

    /**
     * The same flag BaseActivity2 reads: "offline_map_access" 1 means premium bought.
     */
    public static boolean isPremium() {
        // Any other stored value counts as not premium. setPremium takes the raw int, so writing 0
        // turns premium off again.
        return preferences().loadIntPreferences("offline_map_access") == 1;
    }

    public static void setPremium(int premium) {
        preferences().saveIntPreferences("offline_map_access", premium);
    }

    /**
     * The store's price text for premium, "" until the store answered.
     */
    public static String getPrice() {
        return preferences().loadStringPreferences("premium_price");
    }

    public static void savePrice(String price) {
        preferences().saveStringPreferences("premium_price", price);
    }

    public static String getUUID() {
        return preferences().loadStringPreferences("uuid");
    }

    public static void setUUID(String uuid) {
        preferences().saveStringPreferences("uuid", uuid);
    }

    /**
     * From the menu json ("is_app_paid" "1"): the offline map is a paid feature of this app.
     */
    public static boolean isAppPaid() {
        // Only the exact string "1" counts as paid: "true" or " 1" give false.
        return preferences().loadStringPreferences("is_app_paid").equals("1");
    }

    /**
     * A device with at least four cores that is not a low-RAM device draws the high map style.
     */
    public static boolean isDevicePower() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Example: an eight-core phone that is not low-RAM gives true, and a two-core phone gives
        // false whatever its memory. A null ActivityManager is treated as not low-RAM, so the core
        // count alone decides.
        return Runtime.getRuntime().availableProcessors() >= 4
                && (activityManager == null || !activityManager.isLowRamDevice());
    }

    /**
     * The user's style index: 0 auto, 1 low, 2 high.
     */
    public static int getSavedMapStyle() {
        return preferences().loadIntPreferences("saved_map_style");
    }

    /**
     * The style number from the menu json ("map_style").
     */
    public static int getMapStyleFromWeb() {
        return preferences().loadIntPreferences("map_style");
    }

    public static String getLeftBorder() {
        return preferences().loadStringPreferences("map_border_left");
    }

    public static String getBottomBorder() {
        return preferences().loadStringPreferences("map_border_bottom");
    }

    public static String getRightBorder() {
        return preferences().loadStringPreferences("map_border_right");
    }

    public static String getTopBorder() {
        return preferences().loadStringPreferences("map_border_top");
    }

    public static boolean isRouteTypeFoot() {
        // Shares its key with setRouteType: true means walking routes, false car routes.
        return preferences().loadBooleanPreferences("route_type_foot");
    }

    /**
     * @param foot true for walking routes, false for car routes
     */
    public static void setRouteType(boolean foot) {
        preferences().saveBooleanPreferences("route_type_foot", foot);
    }

    /**
     * Personalised ads only when the user allowed them; otherwise AdmobUtil asks for npa.
     */
    public static boolean isTailorAds() {
        // Shares its key with nothing in this class, so the value is only read here and must be
        // written elsewhere.
        return preferences().loadBooleanPreferences("is_tailor_ads");
    }

    public static boolean isTurnEnabled() {
        return preferences().loadBooleanPreferences("is_turn_enabled");
    }

    public static void setIsTurnEnabled(boolean enabled) {
        preferences().saveBooleanPreferences("is_turn_enabled", enabled);
    }
}
