/*
 * Feeds an ExpandableListView with a two-level list. Group rows come from the groups list, and
 * child rows come from the children entry at the same index. Each row is a map of string fields.
 * Both levels inflate and reuse the same standart_listview_item layout. Group rows show a name
 * plus an arrow icon that changes with the expansion state, while child rows show only a city
 * name.
 */
package com.beldario.appid1716.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1716.R;

import java.util.ArrayList;
import java.util.Map;

public class ExpandableCityAdapter extends BaseExpandableListAdapter {
	
	Context context;
	ArrayList<Map<String, String>> items;
	
	ArrayList<Map<String,String>> groups;
	/**
	 * Parallel to groups: entry i holds the child rows of group i, so it needs at least as many
	 * entries as groups or getChildrenCount throws IndexOutOfBoundsException.
	 */
	ArrayList<ArrayList<Map<String,String>>> children;
	
	public ExpandableCityAdapter(Context context,ArrayList<Map<String,String>> groups,ArrayList<ArrayList<Map<String,String>>> children, ArrayList<Map<String, String>> items) {
		this.context = context;
		
		this.groups=groups;
		this.children = children;
		this.items = items;
		
	}
	
	@Override
	public int getGroupCount() {
		return groups.size();
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Positions serve as ids, so child ids repeat across groups; this is consistent with
		// hasStableIds reporting false.
		return childPosition;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	                         ViewGroup parent) {
		View rowView = convertView;
		
		// convertView is a previously built row offered for reuse, so inflation happens only when
		// none is available; attachToRoot is false because the list itself attaches the row.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.standart_listview_item, parent, false);
		}
		
		TextView textView = rowView.findViewById(R.id.standart_listview_item_text);
		textView.setText(groups.get(groupPosition).get("groupName"));
		
		ImageView imageView = rowView.findViewById(R.id.standart_listview_item_icon);
		
		imageView.setVisibility(View.VISIBLE);
		// The list rebuilds group views when a group expands or collapses, so the icon is chosen
		// from isExpanded on every call rather than kept in the row.
		if(isExpanded) {
			imageView.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
		} else {
			imageView.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
		}
		
		return rowView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View rowView = convertView;

		 if (rowView == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(R.layout.standart_listview_item, parent, false); 
	     }
	      TextView textView = rowView.findViewById(R.id.standart_listview_item_text); 
	      // Child maps are read by the "cityName" key, while group maps use "groupName".
	      textView.setText(children.get(groupPosition).get(childPosition).get("cityName"));

		return rowView;
	}
	
}
