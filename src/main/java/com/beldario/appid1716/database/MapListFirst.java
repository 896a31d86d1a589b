package com.beldario.appid1716.database;

import android.content.Context;

/**
 * Top level of the map directory in the main database.
 */
public class MapListFirst extends DbManager {
    /** One name column per content language of Helper.getPersistLang. */
    static final String NAME_COLUMNS = "map_name_en TEXT, map_name_de TEXT, map_name_es TEXT, map_name_fr TEXT,"
            + " map_name_it TEXT, map_name_ja TEXT, map_name_ko TEXT, map_name_pt TEXT, map_name_ru TEXT, map_name_zh TEXT";

    public MapListFirst(Context context, String dbName) {
        super(context, dbName, "map_list_first", "map_id TEXT PRIMARY KEY, " + NAME_COLUMNS);
    }
}
