/*
 * Ties DbManager to the map_list table of the given file; with null columns it can only read a
 * table that already exists.
 */
package com.beldario.appid1716.database;

import android.content.Context;

/**
 * Second level of the map directory in the main database: each map belongs to the group
 * map_id_first of MapListFirst. Names come per language as map_name_&lt;lang&gt;; map_name is the
 * type name shown in marker lists.
 */
public class MapList extends DbManager {

    public MapList(Context context, String dbName) {
        super(context, dbName, "map_list", null);
    }
}
