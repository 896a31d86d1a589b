/*
 * Implements GraphHopper's Translation by pairing each turn key with a string resource through two
 * parallel arrays, KEYS and IDS, matched by index. tr formats the matched resource with the params
 * it is given, and asMap lists every pair unformatted. The locale comes from the context's current
 * configuration, so the language follows whichever context is passed in.
 */
package com.beldario.appid1716.helper;

import android.content.Context;

import com.beldario.appid1716.R;
import com.graphhopper.util.Translation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * GraphHopper's turn texts from the app's string resources, so instructions follow the app
 * language. A key without a resource comes back as the key itself.
 */
public class DirectionsLang implements Translation {
    /**
     * Must keep the same length and order as IDS: entry i of one array names entry i of the other.
     */
    private static final String[] KEYS = {"continue", "continue_onto", "turn_left", "turn_right",
            "turn_slight_left", "turn_slight_right", "turn_sharp_left", "turn_sharp_right", "keep_left",
            "keep_right", "turn_onto", "u_turn", "unknown", "finish", "stopover", "roundabout_enter",
            "roundabout_exit", "roundabout_exit_onto"};
    private static final int[] IDS = {R.string.gh_continue, R.string.gh_continue_onto, R.string.gh_turn_left,
            R.string.gh_turn_right, R.string.gh_turn_slight_left, R.string.gh_turn_slight_right,
            R.string.gh_turn_sharp_left, R.string.gh_turn_sharp_right, R.string.gh_keep_left,
            R.string.gh_keep_right, R.string.gh_turn_onto, R.string.gh_u_turn, R.string.gh_unknown,
            R.string.gh_finish, R.string.gh_stopover, R.string.gh_roundabout_enter, R.string.gh_roundabout_exit,
            R.string.gh_roundabout_exit_onto};

    private final Context context;

    public DirectionsLang(Context context) {
        this.context = context;
    }

    @Override
    public String tr(String key, Object... params) {
        for (int i = 0; i < KEYS.length; i++) {
            // A linear scan over the keys. The params go to getString as format arguments for the
            // resource's placeholders.
            if (KEYS[i].equals(key)) return context.getString(IDS[i], params);
        }
        return key;
    }

    @Override
    public Map<String, String> asMap() {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < KEYS.length; i++) {
            // Values are read unformatted, so any placeholders stay in the text.
            map.put(KEYS[i], context.getString(IDS[i]));
        }
        return map;
    }

    @Override
    public Locale getLocale() {
        // Reads the configuration's locale field, its primary locale.
        return context.getResources().getConfiguration().locale;
    }

    @Override
    public String getLanguage() {
        return getLocale().getLanguage();
    }
}
