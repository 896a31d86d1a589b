/*
 * Binds the "version" table of whichever database file the caller names, passing null instead of a
 * column definition to DbManager.
 */
package com.beldario.appid1716.database;

import android.content.Context;

/**
 * One row whose "sqlite" column is the main database's version: its build time in seconds, the
 * value the menu json gives as db_build_date.
 */
public class VersionTable extends DbManager {

    public VersionTable(Context context, String dbName) {
        super(context, dbName, "version", null);
    }
}
