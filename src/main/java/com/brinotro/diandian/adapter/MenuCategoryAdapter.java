/*
 * List adapter showing category captions with one highlighted row. getView reuses row views
 * through a ViewHolder stored in the view tag, and marks the row at selectedPosition as pressed on
 * a white background while every other row gets the selector drawable. The caller changes
 * selectedPosition and refreshes the list for the new highlight to appear.
 */
package com.brinotro.diandian.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.Category;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public final class MenuCategoryAdapter extends BaseAdapter {

	private List<Category> categories = new ArrayList<Category>();
	private LayoutInflater inflater;
	/**
	 * -1 matches no position, so no row is highlighted until a caller sets it.
	 */
	public int selectedPosition = -1;

	final class ViewHolder {
		TextView categoryName;
	}

	public MenuCategoryAdapter(Context context, List<Category> categories) {
		super();
		this.categories = categories;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount() {
		return this.categories.size();
	}

	@Override
	public final Object getItem(int position) {
		return this.categories.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Category category = this.categories.get(position);

		// A new row view is inflated and its TextView looked up once; recycled views get the
		// holder back from their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.layout_menu_category_list_item, parent, false);
			holder.categoryName = (TextView) convertView
					.findViewById(R.id.tv_menu_category_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.categoryName.setText(category.caption);

		// Both branches set pressed state and background, because a recycled view may still carry
		// the highlight of the row it showed before.
		if (position != this.selectedPosition) {
			holder.categoryName.setPressed(false);
			convertView.setBackgroundResource(R.drawable.selector_category_item);
		} else {
			holder.categoryName.setPressed(true);
			convertView.setBackgroundResource(R.color.white);
		}

		return convertView;
	}
}
