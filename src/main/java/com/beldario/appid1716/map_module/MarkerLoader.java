/*
 * Fetches a marker's name, whether its picture is cached, and its localized description on
 * background AsyncTasks, then reports them to the context, which must be a RouteListener. Both
 * loads write the requested server id into the shared volatile lastServerId before starting. Each
 * onPostExecute compares its own id against that field, so only the most recent request of either
 * kind reaches the listener. Every table lookup goes through readField, which works on a fresh
 * table object and closes its database right after the select.
 */
package com.beldario.appid1716.map_module;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1716.callbacks.RouteListener;
import com.beldario.appid1716.database.DbManager;
import com.beldario.appid1716.database.MarkersTable;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.Settings;

import java.io.File;
import java.util.HashMap;

/**
 * Loads what the info window shows for a marker, on a background thread, and answers on the main
 * thread through the host's RouteListener (the context must implement it). Answers for a marker
 * that is no longer the one asked for last are dropped.
 * <ul>
 * <li>loadMarker: the marker's name from the markers table (or the user table, for user points)
 * goes to onMarkerName(name); a picture already downloaded to
 * pics/&lt;appId&gt;/&lt;server_id&gt;.jpg calls onPictureCached(server_id); onMarkerLoaded()
 * ends the load in every case.</li>
 * <li>loadDescription: the "description_&lt;lang&gt;" column, else "description", goes to
 * onDescriptionLoaded as one row {server_id, lang, text}; without a description
 * onNoDescription() is called.</li>
 * </ul>
 */
public class MarkerLoader {
    private static final String TAG = "MarkerLoader";
    private final Context context;
    private final RouteListener listener;
    private final String appId;
    /**
     * Written on the main thread by each load and read in onPostExecute. A later load for a
     * different id, of either kind, silences every earlier pending answer; one for the same id
     * does not.
     */
    private volatile String lastServerId;

    public MarkerLoader(Context context, String appId) {
        this.context = context;
        // The cast throws ClassCastException at construction when the context does not implement
        // RouteListener.
        this.listener = (RouteListener) context;
        this.appId = appId;
    }

    public void loadMarker(final String serverId) {
        lastServerId = serverId;
        new AsyncTask<Void, Void, String>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask makes the background
            // write visible to the main-thread read.
            private boolean cached;

            @Override
            protected String doInBackground(Void... params) {
                File picture = picture(context, appId, serverId);
                cached = picture.exists();
                // The markers table is tried first, and a null there (no db name, no row, or an
                // empty value) falls back to the user table. A user point whose id also exists in
                // the markers table therefore gets the markers name.
                String name = readField(mainTable(), serverId, "name");
                if (name == null) {
                    name = readField(new UserTable(context), serverId, "name");
                }
                return name;
            }

            @Override
            protected void onPostExecute(String name) {
                // Stale answer: loadMarker("7") followed by loadMarker("9") before the first
                // finishes sets lastServerId to "9". The "7" result is then dropped, and its
                // onMarkerLoaded is never called.
                if (!serverId.equals(lastServerId)) return;
                Log.d(TAG, "marker " + serverId + ": " + name);
                if (name != null) listener.onMarkerName(name);
                if (cached) listener.onPictureCached(serverId);
                listener.onMarkerLoaded();
            }
        }.execute();
    }

    public void loadDescription(final String serverId, final String lang) {
        lastServerId = serverId;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // For lang "de" the column read is "description_de"; if that is missing or empty,
                // the generic "description" column is read. mainTable() runs once per read, so
                // each lookup uses its own table instance.
                String text = readField(mainTable(), serverId, "description_" + lang);
                if (text == null) {
                    text = readField(mainTable(), serverId, "description");
                }
                return text;
            }

            @Override
            protected void onPostExecute(String text) {
                if (!serverId.equals(lastServerId)) return;
                if (text == null) {
                    listener.onNoDescription();
                    return;
                }
                HashMap<String, String> row = new HashMap<>();
                row.put("server_id", serverId);
                row.put("lang", lang);
                row.put("text", text);
                // The listener receives the same SparseArray-of-maps shape that DbManager.select
                // returns, here with the single row at key 0.
                SparseArray<HashMap<String, String>> rows = new SparseArray<>();
                rows.put(0, row);
                listener.onDescriptionLoaded(rows);
            }
        }.execute();
    }

    private DbManager mainTable() {
        // An empty db file name means there is no markers database; the null then makes readField
        // answer null without querying.
        String dbName = new Settings().getDbFileName(context, TAG);
        return dbName.isEmpty() ? null : new MarkersTable(context, dbName);
    }

    /**
     * The field of the row with this server_id; null when the table, the row or the column is
     * missing (DbManager answers those with no rows), or the value is empty.
     */
    private String readField(DbManager table, String serverId, String field) {
        if (table == null) return null;
        SparseArray<HashMap<String, String>> rows = table.select(new String[]{field}, "server_id=?", new String[]{serverId});
        // The database is closed right after the select. The rows are plain maps, so reading them
        // afterwards needs no open connection.
        table.closeDatabase();
        // Only the first row is used when several rows share the server_id.
        String value = rows.size() > 0 ? rows.get(0).get(field) : null;
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * The marker's picture as DownloadPicsService saves it: pics/&lt;appId&gt;/&lt;server_id&gt;.jpg
     * in the mobotex folder.
     */
    public static File picture(Context context, String appId, String serverId) {
        // getMobotexFolder() is concatenated as is, so it must end with a separator. For example,
        // appId "1716" and id "42" give <folder>pics/1716/42.jpg.
        return new File(new Helper(context).getMobotexFolder() + "pics/" + appId + "/" + serverId + ".jpg");
    }
}
