/*
 * Recycles row_sidebar views: a null convertView is inflated, later rows reuse the recycled view,
 * and the icon and name are set each time. Every item is cast to ListViewItem, so any other Item
 * subtype in the list throws ClassCastException when its row is drawn.
 */
package com.galsalio.indonesia.app.section.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsalio.indonesia.app.R;

import java.util.ArrayList;

/**
 * The side drawer's adapter: one row a ListViewItem, with its icon and its name.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

	private LayoutInflater mInflater;

	public EntryAdapter(Context context, ArrayList<Item> items) {
		// The resource id is 0 because getView inflates its own layout, so ArrayAdapter's default
		// row view is never used.
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_sidebar, parent, false);
		}
		ListViewItem item = (ListViewItem) getItem(position);
		((ImageView) convertView.findViewById(R.id.rs_iv_icon)).setImageResource(item.getImage_path());
		((TextView) convertView.findViewById(R.id.rs_tv_name)).setText(item.name);
		return convertView;
	}
}
