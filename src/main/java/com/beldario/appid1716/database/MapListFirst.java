/*
 * Reads the map_list_first table of the given file, which this code never creates.
 */
package com.beldario.appid1716.database;

import android.content.Context;

/**
 * Top level of the map directory in the main database.
 */
public class MapListFirst extends DbManager {

    public MapListFirst(Context context, String dbName) {
        super(context, dbName, "map_list_first", null);
    }
}
