/*
 * Picks the map render style name from the saved user choice (0 auto, 1 low, 2 high), the
 * Prefs.isDevicePower flag and a value from the web. The result is always one of the two
 * styleValues strings.
 */
package com.beldario.appid1716.utils;

import com.beldario.appid1716.helper.LogUtils;
import com.beldario.appid1716.helper.Prefs;

public class StylesHelper {

    public static final CharSequence[] styleNames = {" Auto ", " Low ", " High "};
    private static final String[] styleValues = {"low0.10", "high0.10"};

    public static String getStyleName() {
        int styleIndex = resolveStyle();
        if (styleIndex == 0 || styleIndex == 1)
            return styleValues[styleIndex];
        else
            return styleValues[1];
    }

    private static int resolveStyle() {
        int savedIndex = getSavedStyleIndex();

        final int index;
        // Auto becomes high when isDevicePower is true; otherwise auto uses the web value. Only
        // index 2 maps to high, so saved 1 gives "low0.10" and saved 2 gives "high0.10".
        if (Prefs.isDevicePower() && savedIndex == 0) {
            index = 2;
        } else if (savedIndex == 0) {
            index = resolveWebStyle();
        } else {
            index = savedIndex;
        }

        if (index == 2)
            return 1;
        else
            return 0;
    }

    public static int getSavedStyleIndex(){
        int currentMapStyle = Prefs.getSavedMapStyle();
        LogUtils.debug("StylesHelper", "Saved style: " + currentMapStyle);

        if (currentMapStyle == 0)
            return 0; //auto
        else if (currentMapStyle == 1)
            return 1; //low
        else
            return 2; //high
    }

    private static int resolveWebStyle() {
        int intFromWeb = Prefs.getMapStyleFromWeb();

        // Web values 0 to 2 choose low; any other value, such as 5 or -1, chooses high.
        if (intFromWeb >= 0 && intFromWeb <= 2) {
            return 1;
        }

        return 2;
    }

}
