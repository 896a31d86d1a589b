/*
 * Loads the server ids of this app's favourites into a set once, in the constructor, and answers
 * favourite checks from that set. A tap on a star, wired by setOnClickListenerFromMarkers, flips
 * the favourite and writes it through saveFavorite to the user table and the markers table. The
 * same tap keeps the set in step and refreshes the badge views. The set belongs to one instance,
 * so marks made through another FavoriteHelper are not seen until a new one is built.
 */
package com.beldario.appid1716.map_module;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.database.MarkersTable;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.helper.Settings;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Favourites of this app id, kept as "favorite" = 1 in the user table (a marker that is not there
 * yet gets a row copied from its marker row). The favourite server ids are read once, so the
 * checks made on every list row need no query.
 */
public class FavoriteHelper {
    private static final String TAG = "FavoriteHelper";
    /** Marker columns copied into a new user-table row: those FavoriteListActivity lists. */
    private static final String[] COPIED_FIELDS = new String[]{"name", "latitude", "longitude", "icon_url",
            "more_info_url", "map_id"};

    private final Context context;
    private final String appId;
    private final HashSet<String> favoriteIds = new HashSet<>();

    public FavoriteHelper(Context context) {
        this.context = context;
        this.appId = new Settings().getAppId(context);
        UserTable userTable = new UserTable(context);
        // The table is created first, so the select below works on a fresh install.
        userTable.createTableIfNotExists();
        SparseArray<HashMap<String, String>> rows = userTable.select(new String[]{"server_id"},
                "favorite=? AND app_id=?", new String[]{"1", appId});
        userTable.closeDatabase();
        // A null result is treated as no favourites.
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                favoriteIds.add(rows.get(i).get("server_id"));
            }
        }
        Log.d(TAG, "favorites: " + favoriteIds.size());
    }

    public int getFavoriteCount() {
        return favoriteIds.size();
    }

    public boolean checkObjectIdInDBFast(String serverId) {
        // A null id always answers false.
        return serverId != null && favoriteIds.contains(serverId);
    }

    /**
     * A tap on the star toggles the row's favourite, swaps the star and updates the favourites
     * badge: the count, a shake when it drops to 0, and the small circle when favourites exist and
     * the user has no routes.
     */
    public void setOnClickListenerFromMarkers(final ImageView favoriteButton, final HashMap<String, String> item,
                                              final CircleView circleView, final CircleSmallView circleSmallView,
                                              final boolean isUserHaveRoutes) {
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String serverId = item.get("server_id");
                // Without a server id there is nothing to key the row by in either table, so the
                // tap is ignored.
                if (serverId == null) {
                    return;
                }
                // The new state is the opposite of the cached one, so the set, not the database,
                // decides which way the tap flips.
                boolean favorite = !checkObjectIdInDBFast(serverId);
                saveFavorite(serverId, item, favorite);
                favoriteButton.setImageResource(favorite ? R.drawable.ic_star_black_36dp : R.drawable.ic_star_border_black_36dp);

                int count = getFavoriteCount();
                if (circleView != null) {
                    circleView.setCircleText("" + count);
                    if (count == 0) {
                        circleView.startVibration();
                    }
                }
                // The small circle is only ever shown here: at least one favourite must remain and
                // the user must have no routes. Nothing in this listener hides it when the count
                // returns to 0.
                if (circleSmallView != null && count > 0 && !isUserHaveRoutes) {
                    circleSmallView.showCircleWithAnimate();
                }
            }
        });
    }

    /**
     * Writes the mark to the user table and mirrors it in the main database's markers table, as
     * CopyDatabaseService does after a new database arrives.
     */
    private void saveFavorite(String serverId, HashMap<String, String> item, boolean favorite) {
        ContentValues mark = new ContentValues();
        mark.put("favorite", favorite ? "1" : "0");

        UserTable userTable = new UserTable(context);
        SparseArray<HashMap<String, String>> rows = userTable.select(new String[]{"id"}, "server_id=?", new String[]{serverId});
        // mark alone goes to the markers table. values adds app_id and, for a new row, the copied
        // marker columns.
        ContentValues values = new ContentValues(mark);
        values.put("app_id", appId);
        // An existing row is found by server_id alone, so it is updated and takes this app's id
        // whatever it had before. A new row is inserted only when marking, because unmarking a row
        // that was never saved leaves nothing to write.
        if (rows.size() > 0) {
            userTable.update(values, "server_id=?", new String[]{serverId});
        } else if (favorite) {
            for (String field : COPIED_FIELDS) {
                values.put(field, item.get(field));
            }
            values.put("server_id", serverId);
            userTable.insert(values);
        }
        userTable.closeDatabase();

        // The markers table lives in the main database, which is either the downloaded file or the
        // fallback name from Settings.
        MarkersTable markersTable = new MarkersTable(context, new Settings().getDbFileName(context, TAG));
        markersTable.update(mark, "server_id=?", new String[]{serverId});
        markersTable.closeDatabase();

        // The set changes last, after both tables were written, so the count the listener reads
        // right after reflects this tap.
        if (favorite) {
            favoriteIds.add(serverId);
        } else {
            favoriteIds.remove(serverId);
        }
        Log.d(TAG, "favorite " + serverId + ": " + favorite);
    }
}
