/*
 * Binds the "routes" table of the USER_DB database, passing null instead of a column definition to
 * DbManager.
 */
package com.beldario.appid1716.database;

import android.content.Context;

/**
 * The user's saved routes in user_db.sqlite.
 */
public class RouteTable extends DbManager {

    public RouteTable(Context context) {
        super(context, USER_DB, "routes", null);
    }
}
