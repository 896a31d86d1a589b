/*
 * Ties DbManager to the markers table of the given file and supplies column definitions, so
 * createTableIfNotExists can build it when it is missing; recommended, ratingPlus and favorite
 * default to 0.
 */
package com.beldario.appid1716.database;

import android.content.Context;

/**
 * The places of the main (downloaded) database.
 */
public class MarkersTable extends DbManager {

    public MarkersTable(Context context, String dbName) {
        super(context, dbName, "markers",
                "id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT, map_id TEXT, name TEXT, address TEXT,"
                        + " latitude REAL, longitude REAL, icon_url TEXT, description TEXT, more_info_url TEXT,"
                        + " recommended INTEGER DEFAULT 0, ratingPlus INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0");
    }
}
