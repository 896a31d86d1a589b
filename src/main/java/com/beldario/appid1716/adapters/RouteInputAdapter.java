/*
 * Feeds a RecyclerView a fixed list of three route-input choices: my location, search and
 * favourites. Each row uses the same layout and shows a label and a matching icon. The label array
 * and the icon switch both rely on this order of positions.
 */
package com.beldario.appid1716.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1716.R;

public class RouteInputAdapter extends RecyclerView.Adapter<RouteInputAdapter.RouteInputViewHolder> {

    private String[] labels;
    private Context context;

    public RouteInputAdapter(Context context) {
        this.context = context;
        // Labels are resolved once from string resources; the order sets positions 0, 1 and 2.
        labels = new String[]{context.getString(R.string.routing_my_location), context.getString(R.string.default_search), context.getString(R.string.default_favorite)};
    }

    @Override
    public RouteInputViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every row uses the route_input_adapter layout.
        return inflateViewHolder(parent, viewType);
    }

    public RouteInputViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.route_input_adapter, parent, false);
        return new RouteInputViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RouteInputViewHolder holder, int position) {
        bindRow(holder, position);
    }

    public void bindRow(RouteInputViewHolder holder, int position) {
        holder.label.setText(labels[position]);
        // Picks the icon by position, for example position 1 gets the search icon. No other
        // positions occur, since getItemCount is the label count of three.
        switch (position) {
            case 0:
                holder.icon.setImageResource(R.drawable.ic_my_location_black_24dp);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.ic_search_black_24dp);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.ic_favorite_black_24dp);
        }
    }

    @Override
    public int getItemCount() {
        // Always three, the length of the fixed label array.
        return labels.length;
    }

    /**
     * Looks up the label and icon views once per row so binding does not search the view tree
     * again.
     */
    public static class RouteInputViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView icon;

        public RouteInputViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.route_input_adapter_tv);
            icon = itemView.findViewById(R.id.route_input_adapter_iv);
        }
    }
}
