/*
 * Binds the "user_markers" table of USER_DB and gives DbManager the column list that this table is
 * declared with.
 */
package com.beldario.appid1716.database;

import android.content.Context;

/**
 * The user's own points and favorites in user_db.sqlite. Rows are matched to main-database
 * markers by server_id; app_id tells which region a favorite belongs to.
 */
public class UserTable extends DbManager {

    public UserTable(Context context) {
        // The favorite and user_point columns are 0/1 flags that default to 0, and latitude and
        // longitude are REAL. Apart from the autoincrement id, every other column is text.
        super(context, USER_DB, "user_markers",
                "id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT, app_id TEXT, map_id TEXT, map_name TEXT,"
                        + " name TEXT, country TEXT, city TEXT, address TEXT, icon_url TEXT, latitude REAL,"
                        + " longitude REAL, more_info_url TEXT, author TEXT, description TEXT,"
                        + " favorite INTEGER DEFAULT 0, user_point INTEGER DEFAULT 0");
    }
}
