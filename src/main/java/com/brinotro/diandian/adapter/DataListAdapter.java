/*
 * Base list adapter whose rows come from a subclass's loadItems(); reload() swaps in that fresh
 * list and notifies attached views, and a null list counts as zero rows.
 */
package com.brinotro.diandian.adapter;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class DataListAdapter<T> extends BaseAdapter {

	public List<T> items = null;
	
	public final void reload() {
		items = loadItems();
		notifyDataSetChanged();
	}
	
	public abstract List<T> loadItems();
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public T getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
