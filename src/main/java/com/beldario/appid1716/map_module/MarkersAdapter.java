/*
 * Fills a ListView from an array of MarkersSorted entries. An entry without an item becomes a
 * native ad row; the rest become marker rows showing name, icon, distance, map type, description
 * and a favorite star. The constructor reads the route list and the favorite count once and uses
 * them to set up the optional circle views. getTypeByMapId caches map names per map id in
 * itemTypes, so the database is queried once for each id that resolves. A row tap is handled by
 * open, which only acts inside FavoriteListActivity.
 */
package com.beldario.appid1716.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.ads.NativeAdBuilder;
import com.beldario.appid1716.theme.BackgroundColorProvider;
import com.beldario.appid1716.database.MapList;
import com.beldario.appid1716.database.RouteTable;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.Settings;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;

public class MarkersAdapter extends BaseAdapter {

    Context context;
    MarkersSorted[] array;
    CircleView circleView;
    CircleSmallView circleSmallView;
    SparseArray<HashMap<String,String>> routes;
    /**
     * Set once in the constructor when the route table has at least one row, and passed on to
     * every star's click handler.
     */
    boolean isUserHaveRoutes = false;
    int mainColor;
    /**
     * Maps a map id to its map name for the life of this adapter; only names read from the
     * database are stored.
     */
    HashMap<String,String> itemTypes = new HashMap<>();
    FavoriteHelper favoriteHelper;
    NativeAdBuilder nativeAdsHelper;

    public MarkersAdapter (Context context, MarkersSorted[] array, CircleView circleView, CircleSmallView circleSmallView){
        this.context = context;
        this.array = array;
        BackgroundColorProvider backgroundColorProvider = new BackgroundColorProvider(this.context);
        this.mainColor = backgroundColorProvider.getColor();
        this.circleView = circleView;
        this.circleSmallView = circleSmallView;

        // routes stays null when the route table does not exist.
        RouteTable routeTable = new RouteTable(this.context);

        if (routeTable.isTableExists())
        {
            routes = routeTable.select(new String[]{"id", "name"}, "id ASC");
            if (routes.size()>0){
                isUserHaveRoutes = true;
            }
        }

        routeTable.closeDatabase();

        favoriteHelper = new FavoriteHelper(this.context);
        int favoritesCount = this.favoriteHelper.getFavoriteCount();
        if (this.circleView != null)
        {
            this.circleView.setCircleText(""+favoritesCount);
            // With no favorites the large circle shows 0 and vibrates.
            if (favoritesCount == 0) {
                    this.circleView.startVibration();
            }
        }
        if (this.circleSmallView != null)
        {
            // The small circle appears only when there is at least one favorite and the user has
            // no routes yet.
            if ((favoritesCount>0) && (!isUserHaveRoutes)){
                this.circleSmallView.showCircleWithAnimate();
            }
        }
        nativeAdsHelper = new NativeAdBuilder(context);

        Log.d("MarkersAdapter","array.length 1 = "+array.length);

    }

    @Override
    public int getCount() {
        // Ad slots are entries of the array too, so they are counted.
        return array.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each array slot must hold a MarkersSorted; only its item may be null.
        final HashMap<String, String> item = array[position].item;
        // A missing item marks a slot for a native ad.

        if (item == null) {
            View view = null;

            try {
                // If the ad builder throws IllegalArgumentException, the error is reported and an
                // empty TextView takes the slot, so the list still gets a row.
                view = nativeAdsHelper.createView(layoutInflater, parent);
            } catch (IllegalArgumentException exception) {
                FlurryUtil.onError("ads", "getAdForList", exception);
                view = new TextView(context);
            }
            return view;
        }

        // A new holder is filled on every call; it is not stored on the view.
        holder = new ViewHolder();
        View view;
        // A recycled ad row (a FrameLayout, or the TextView that stands in for a failed ad) is
        // never reused as a marker row; a fresh item layout is inflated instead.
        if (convertView != null && convertView.findViewById(R.id.contacts_listview_title) != null) {
            view = convertView;
        } else {
            view = layoutInflater.inflate(R.layout.contacts_listview_item, parent, false);
        }


        holder.title = view.findViewById(R.id.contacts_listview_title);
        holder.icon = view.findViewById(R.id.contacts_listview_icon);
        holder.distanceTv = view.findViewById(R.id.contacts_listview_cite);
        holder.itemType = view.findViewById(R.id.contacts_listview_type);
        holder.descriptionTv = view.findViewById(R.id.markers_adapter_description);
        holder.favoriteButton = view.findViewById(R.id.contacts_listview_favorite_button);

        Object objectName = item.get("name");
        // Without a name the title text is left unchanged.
        if (objectName != null) {
            holder.title.setText(objectName.toString());
        }

        String iconUrl = item.get("icon_url");
        // Picasso shows the small no-image drawable while loading; rows without an icon URL hide
        // the icon view.
        if (iconUrl != null && !iconUrl.equals("")) {
            holder.icon.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(iconUrl)
                    .placeholder(R.drawable.ic_noimage_small)
                    .into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        // A distance of exactly 0, as with a null location in MapHelper.sortData, leaves the
        // distance text and its color unchanged.
        if (array[position].distance != 0) {
            // Country code US or GB switches to miles. For example, 5 km / 1.609344 gives 3.11 mi.
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB"))
            {
                float distanceMiles = (float) (array[position].distance / 1.609344);
                holder.distanceTv.setText(String.format("%.2f", distanceMiles) + " " + context.getString(R.string.default_mills));
            }else {
                holder.distanceTv.setText(String.format("%.2f", array[position].distance) + " " + context.getString(R.string.default_kilometers));
            }
            holder.distanceTv.setTextColor(mainColor);

        }
        String mapID = item.get("map_id");

        // Gives an empty string for a missing map id, and may give null when no name is found.
        String typeName = getTypeByMapId(mapID);
        holder.itemType.setText(typeName);

        String description = item.get("description");
        if ((description != null) && (!description.equals(""))){
            holder.descriptionTv.setVisibility(View.VISIBLE);
            holder.descriptionTv.setText(description);
        }else {
            holder.descriptionTv.setVisibility(View.GONE);
        }
        if (favoriteHelper.checkObjectIdInDBFast(item.get("server_id"))) {
            Picasso.with(this.context).load(R.drawable.ic_star_black_36dp).into(holder.favoriteButton);
        } else {
            Picasso.with(this.context).load(R.drawable.ic_star_border_black_36dp).into(holder.favoriteButton);
        }

        favoriteHelper.setOnClickListenerFromMarkers(holder.favoriteButton, item, circleView,circleSmallView,isUserHaveRoutes);
        // The listener captures this row's item, so a reused view is rebound to the current marker
        // on each call.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarkersAdapter.this.open(item);
            }
        });


        return view;
    }

    private String getTypeByMapId(String mapId)
    {
        String typeName = "";
        if ((mapId != null) && (!mapId.equals("")))
        {
            // A cached name is used directly; a null or empty entry falls through to a lookup in
            // the map list database.
            typeName = itemTypes.get(mapId);
            if((typeName == null) || (typeName.equals(""))) {
                Settings settings = new Settings();
                String nameDbTypes = settings.getDbFileName(context, "MarkersAdapter");
                MapList mapList = new MapList(context, nameDbTypes);
                if (mapList.isTableExists()) {
                    String[] fields = new String[]{"map_name"};
                    String where = "map_id=?";
                    String[] whereArgs = new String[]{mapId};
                    SparseArray<HashMap<String, String>> types = mapList.select(fields, where, whereArgs, null, null, null, null);
                    if ((types != null) && (types.size() > 0)) {
                        // The first matching row supplies the name, which is then cached for later
                        // rows with the same map id.
                        HashMap<String, String> hashMapType = types.get(0);
                        typeName = hashMapType.get("map_name");
                        itemTypes.put(mapId, typeName);
                    }
                }
                // Closed whether or not the table exists.
                mapList.closeDatabase();
            }
        }
        return typeName;
    }
    static class ViewHolder {
        TextView title, distanceTv, itemType, descriptionTv;
        ImageView icon, favoriteButton;
    }

    private void open(HashMap<String, String> hashMap) {
        // The context is cast to Activity before the type check, so the adapter needs an Activity
        // context even when open does nothing.
        Activity activity = (Activity) context;
        if (activity instanceof FavoriteListActivity) {
            Intent intent = new Intent();
            // Double.valueOf turns the stored coordinate strings into numeric extras; the server
            // id goes under the key search_server_id.
            intent.putExtra("latitude", Double.valueOf(hashMap.get("latitude")));
            intent.putExtra("longitude", Double.valueOf(hashMap.get("longitude")));
            intent.putExtra("name", hashMap.get("name"));
            intent.putExtra("search_server_id", hashMap.get("server_id"));

            // RESULT_OK plus finish hands the chosen marker back through the activity result and
            // closes the list.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
}
