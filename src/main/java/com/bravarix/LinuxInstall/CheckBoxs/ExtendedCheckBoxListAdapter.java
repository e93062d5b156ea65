/*
 * Supplies the rows of a list of ExtendedCheckBox items, kept in the order addItem received them.
 * When the list has no row to recycle, getView builds a new ExtendedCheckBoxListView; otherwise it
 * binds the recycled row to the item at the position.
 */
package com.bravarix.LinuxInstall.CheckBoxs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ExtendedCheckBox items of ServicesBoxList, one ExtendedCheckBoxListView per row.
 */
public class ExtendedCheckBoxListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Holds one entry per row, so each position indexes this list directly.
	 */
	private List<ExtendedCheckBox> mItems = new ArrayList<ExtendedCheckBox>();

	public ExtendedCheckBoxListAdapter(Context context) {
		mContext = context;
	}

	public void addItem(ExtendedCheckBox item) {
		mItems.add(item);
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, so an id only stays tied to its item while no item is inserted
		// before it.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ExtendedCheckBoxListView row;
		if (convertView == null) {
			row = new ExtendedCheckBoxListView(mContext, mItems.get(position));
		} else {
			// The cast holds because every row this adapter hands out is an
			// ExtendedCheckBoxListView.
			row = (ExtendedCheckBoxListView) convertView;
			// Rebinding is needed because a recycled row would otherwise keep the text, check
			// state and item of the row it showed before.
			row.setCheckBox(mItems.get(position));
		}
		return row;
	}
}
