/*
 * Ties DbManager to the easy_search_history table in user_db.sqlite and supplies its column
 * definitions, so createTableIfNotExists can build the table.
 */
package com.beldario.appid1716.database;

import android.content.Context;

/**
 * Search history in user_db.sqlite. A row opens a map (map_id) or a place (server_id).
 */
public class EasySearchHistoryTable extends DbManager {
    /**
     * Must stay in step with the definitions in the constructor; a name missing from the table
     * makes select log an error and return nothing.
     */
    public static final String[] ALL_COLUMNS = {"_id", "name", "address", "map_id", "server_id",
            "latitude", "longitude", "map_name_en", "map_name_de", "map_name_es", "map_name_fr", "map_name_it",
            "map_name_ja", "map_name_ko", "map_name_pt", "map_name_ru", "map_name_zh"};

    public EasySearchHistoryTable(Context context) {
        super(context, USER_DB, "easy_search_history",
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, map_id TEXT, server_id TEXT,"
                        + " latitude TEXT, longitude TEXT, map_name_en TEXT, map_name_de TEXT, map_name_es TEXT,"
                        + " map_name_fr TEXT, map_name_it TEXT, map_name_ja TEXT, map_name_ko TEXT, map_name_pt TEXT,"
                        + " map_name_ru TEXT, map_name_zh TEXT");
    }
}
