/*
 * Adapts search results and history entries, held as a SparseArray of string maps, for a list.
 * Each row gets an icon for its kind and a label taken from name, address or coordinates. When a
 * user location is known, the row also shows the distance to the place, in miles or kilometres
 * depending on the device's country.
 */
package com.beldario.appid1716.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1716.R;

import java.util.HashMap;
import java.util.Locale;

public class SearchAdapter extends BaseAdapter {

    private Context context;
    private SparseArray<HashMap<String, String>> places;
    /**
     * When null, the distance text of a row is not set.
     */
    private Location userLocation = null;

    public SearchAdapter(Context context, SparseArray<HashMap<String, String>> items, Location location) {
        this.context = context;
        this.places = items;
        this.userLocation = location;
    }

    @Override
    public int getCount() {
        // No placeholder row: an empty array gives an empty list.
        return places.size();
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
        Log.d("SearchAdapter", "getView = " + position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.action_bar_search, parent, false);
        }
        TextView name = convertView.findViewById(R.id.action_bar_search_tv);
        ImageView ico = convertView.findViewById(R.id.action_bar_search_icon);
        // SparseArray.get looks up by key, so places must be keyed 0 to size - 1. The map needs
        // non-null "is_history", "map_id", "name" and "address" values, because equals is called
        // on them below.
        HashMap<String, String> place = places.get(position);
        String id = place.get("map_id");
        String label = place.get("name");
        String formatedAddress = place.get("address");
        String lat = place.get("latitude");
        String lng = place.get("longitude");

        // History beats the other kinds: a history entry gets the history icon whatever its
        // map_id. Otherwise an empty map_id gets the place icon and any other value gets the
        // layers icon.
        if (place.get("is_history").equals("1")) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_history_grey600_24dp);
            ico.setImageDrawable(drawable);
        } else if (id.equals("")) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_place_grey600_24dp);
            ico.setImageDrawable(drawable);
        } else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_layers_grey600_24dp);
            ico.setImageDrawable(drawable);
        }
        // Falls back from name to address to raw coordinates. For example, empty name and address
        // with lat "1.5" and lng "2" show "1.5,2".
        if (!label.equals("")) {
            name.setText(label);
        } else if (!formatedAddress.equals("")) {
            name.setText(formatedAddress);
        } else {
            name.setText(lat + "," + lng);
        }
        if (userLocation != null){
            // A missing or unparsable coordinate stays 0, and the distance is then measured to
            // that value.
            double latitude = 0;
            double longitude = 0;
            try {
                if (lat != null)
                    latitude = Double.parseDouble(lat);
            } catch (NumberFormatException e) {
            }

            try {
                if (lng != null)
                    longitude = Double.parseDouble(lng);
            } catch (NumberFormatException e) {
            }
            TextView distance = convertView.findViewById(R.id.action_bar_search_dis);
            Location target = new Location("");
            target.setLatitude(latitude);
            target.setLongitude(longitude);
            // distanceTo gives metres; dividing by 1000 gives kilometres, so 5000 m becomes 5 km.
            float km = userLocation.distanceTo(target)/1000;
            // Devices in the US or GB get miles. For example, 5 km / 1.609344 is about 3.107,
            // which "%.0f" rounds to "3".
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")){
                float miles = (float) (km/1.609344);
                distance.setText(String.format("%.0f", miles) + " "+ context.getString(R.string.default_mills));
            }else {
                // Elsewhere, kilometres are rounded to whole numbers, so 2.6 km shows as "3".
                distance.setText(String.format("%.0f", km) + " " + context.getString(R.string.default_kilometers));
            }
        }
        return convertView;
    }
}
