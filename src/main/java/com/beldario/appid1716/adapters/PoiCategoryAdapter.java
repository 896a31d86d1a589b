/*
 * Adapts a SparseArray of POI categories for a list, showing each category's name in the chosen
 * language. A null array is shown as one row with the empty_view layout.
 */
package com.beldario.appid1716.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1716.R;

import java.util.HashMap;

public class PoiCategoryAdapter extends BaseAdapter {


    private Context context;
    private SparseArray<HashMap<String, String>> categories;
    private TextView titleView;
    /**
     * Replaced in the constructor by the language passed in.
     */
    private String language = "en";

    public PoiCategoryAdapter(Context context, SparseArray<HashMap<String, String>> categories, String lang) {
        this.context = context;
        this.categories = categories;
        this.language = lang;
    }

    @Override
    public int getCount() {
        // Only null triggers the placeholder; an empty array reports zero rows and shows nothing.
        if (categories == null){
            return 1;
        }
        return categories.size();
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
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (categories == null){
            return inflater.inflate(R.layout.empty_view, parent, false);
        }
        // Recycled rows are reused as they are and only their title text is replaced.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_poi_categories_item, parent, false);

        }
        titleView = convertView.findViewById(R.id.search_poi_categories_item_title);
        // The language picks the map key, for example "de" reads "map_name_de". SparseArray.get
        // takes the position as a key, so categories must be keyed 0 to size - 1. A missing name
        // leaves the row's previous text.
        Object title = categories.get(position).get("map_name_"+language);
        if (title != null) {
            titleView.setText(title.toString());
        }
        return convertView;
    }
}
