package com.beldario.appid1716.map_module;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.helper.Settings;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Favourites of this app id, kept as "favorite" = 1 in the user table. The favourite server ids are read once, so the
 * checks made on every list row need no query.
 */
public class FavoriteHelper {
    private static final String TAG = "FavoriteHelper";

    private final Context context;
    private final String appId;
    private final HashSet<String> favoriteIds = new HashSet<>();

    public FavoriteHelper(Context context) {
        this.context = context;
        this.appId = new Settings().getAppId(context);
        UserTable userTable = new UserTable(context);
        userTable.createTableIfNotExists();
        SparseArray<HashMap<String, String>> rows = userTable.select(new String[]{"server_id"},
                "favorite=? AND app_id=?", new String[]{"1", appId});
        userTable.closeDatabase();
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
                if (serverId == null) {
                    return;
                }
                boolean favorite = !checkObjectIdInDBFast(serverId);
                saveFavorite(serverId, favorite);
                favoriteButton.setImageResource(favorite ? R.drawable.ic_star_black_36dp : R.drawable.ic_star_border_black_36dp);

                int count = getFavoriteCount();
                if (circleView != null) {
                    circleView.setCircleText("" + count);
                    if (count == 0) {
                        circleView.startVibration();
                    }
                }
                if (circleSmallView != null && count > 0 && !isUserHaveRoutes) {
                    circleSmallView.showCircleWithAnimate();
                }
            }
        });
    }

    /**
     * Writes the mark to the user table row of the marker.
     */
    private void saveFavorite(String serverId, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? "1" : "0");
        values.put("app_id", appId);
        UserTable userTable = new UserTable(context);
        userTable.update(values, "server_id=?", new String[]{serverId});
        userTable.closeDatabase();

        if (favorite) {
            favoriteIds.add(serverId);
        } else {
            favoriteIds.remove(serverId);
        }
        Log.d(TAG, "favorite " + serverId + ": " + favorite);
    }
}
