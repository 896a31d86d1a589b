/*
 * Wraps one table of one SQLite file behind a connection opened on demand. Every method goes
 * through getDatabase, which creates the parent directory and the file when needed and reopens the
 * connection after closeDatabase. Reads turn each cursor row into a map from column name to
 * string, so callers get an empty array rather than an exception when the table or a column is
 * missing. update catches SQLite errors and returns 0, while insert passes the result of
 * SQLiteDatabase.insert straight through.
 */
package com.beldario.appid1716.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1716.helper.Settings;

import java.io.File;
import java.util.HashMap;

/**
 * One table of an SQLite file. The file is a bare name in the app's databases directory or, when
 * Settings.isDbPath says so, a full path. Each instance opens its own connection on first use;
 * closeDatabase ends it. Rows come back keyed 0..n-1, every value as text.
 */
public class DbManager {
    /** The app's own database: user points, favorites, routes and search history. */
    public static final String USER_DB = "user_db.sqlite";

    private static final String TAG = "DbManager";

    /**
     * Resolved once in the constructor, so every reconnect opens the same file.
     */
    private final File dbFile;
    private final String tableName;
    private final String columns;
    /**
     * Null until first use and again after closeDatabase; getDatabase also reopens it if it was
     * closed elsewhere.
     */
    private SQLiteDatabase database;

    /**
     * @param columns the column definitions for createTableIfNotExists, e.g. "id INTEGER PRIMARY KEY, name TEXT";
     *                null for the tables the app only reads and never creates
     */
    public DbManager(Context context, String dbName, String tableName, String columns) {
        // A bare user_db.sqlite is resolved under the app's databases directory; a name that
        // Settings.isDbPath accepts is used as given.
        this.dbFile = Settings.isDbPath(dbName) ? new File(dbName) : context.getDatabasePath(dbName);
        this.tableName = tableName;
        this.columns = columns;
    }

    private SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            // The directory must exist before SQLite can create the file there, for example on a
            // fresh install; the result is ignored because an existing directory also returns
            // false.
            dbFile.getParentFile().mkdirs();
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        }
        return database;
    }

    public void createTableIfNotExists() {
        // Depends on the column definitions given to the constructor. Because of IF NOT EXISTS, an
        // existing table keeps its old columns even when the definitions change.
        getDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + columns + ")");
    }

    /**
     * Opens the file, creating an empty one if it is missing. False when the table is not there or
     * the file cannot be opened.
     */
    public boolean isTableExists() {
        try {
            // The table name is bound as an argument, and the count is 0 or 1.
            return DatabaseUtils.longForQuery(getDatabase(),
                    "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
                    new String[]{tableName}) > 0;
        } catch (SQLiteException e) {
            Log.e(TAG, "isTableExists " + tableName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Like isTableExists, but a missing file gives false and stays missing.
     */
    public boolean isTableExistsWithoutCreating() {
        // isFile is checked first, so getDatabase, which would create the file, is never reached
        // when the file is missing.
        return dbFile.isFile() && isTableExists();
    }

    /**
     * The shorter overloads pass null for the unused query arguments, which SQLiteDatabase.query
     * treats as no clause.
     */
    public SparseArray<HashMap<String, String>> select(String[] columns) {
        return select(columns, null, null, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String orderBy) {
        return select(columns, null, null, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs) {
        return select(columns, selection, selectionArgs, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs,
                                                       String orderBy) {
        return select(columns, selection, selectionArgs, null, null, orderBy, null);
    }

    /**
     * The arguments of SQLiteDatabase.query. A missing table or column gives an empty result.
     */
    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs,
                                                       String groupBy, String having, String orderBy, String limit) {
        // Each row goes in under the current size, so keys follow cursor order (the third row read
        // gets key 2) and orderBy decides the numbering.
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString returns every value as text, so REAL coordinates and integers come
                    // back as strings and SQL NULL comes back as null.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.put(rows.size(), row);
            }
        } catch (SQLiteException e) {
            // Rows read before the failure stay in the result; for a missing table or column there
            // are none.
            Log.e(TAG, "select " + tableName + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor whether the loop finished or threw.
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * @return the new row id, or -1 on error
     */
    public long insert(ContentValues values) {
        return getDatabase().insert(tableName, null, values);
    }

    /**
     * @return the number of rows changed; 0 when the table is missing
     */
    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return getDatabase().update(tableName, values, whereClause, whereArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "update " + tableName + ": " + e.getMessage());
            return 0;
        }
    }

    public void closeDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        // Clearing the field lets the next call reopen through getDatabase, so the instance stays
        // usable after closing.
        database = null;
    }
}
