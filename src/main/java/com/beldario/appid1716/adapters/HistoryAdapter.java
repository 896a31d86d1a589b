/*
 * Adapts a SparseArray of history entries for a list and shows each entry's "name" in a row. With
 * no entries it reports a single row that shows the empty_view layout.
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

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private SparseArray<HashMap<String, String>> items;
    /**
     * Overwritten on every getView call, so it only holds the last bound row's title.
     */
    private TextView titleView;

    public HistoryAdapter(Context context, SparseArray<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items.size() == 0){
            // Reports one row so the list can show the empty placeholder.
            return 1;
        }
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows are not exposed as items: every item is null and every id is 0.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (items.size() == 0){
            return inflater.inflate(R.layout.empty_view, parent, false);
        }
        // The placeholder row, recycled, has no title view: a new row is inflated in its place.
        if (convertView == null || convertView.findViewById(R.id.history_fragment_title) == null) {
            convertView = inflater.inflate(R.layout.history_fragment, parent, false);
        }
        titleView = convertView.findViewById(R.id.history_fragment_title);
        // SparseArray.get looks up by key, not by index, so the entries must be keyed 0 to size -
        // 1.
        Object name =  items.get(position).get("name");
        if (name != null) {
            titleView.setText(name.toString());
        }
        return convertView;
    }
}
