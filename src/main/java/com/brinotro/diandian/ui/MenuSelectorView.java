/*
 * Lets the user pick a dish from the cached menu, filtering it with an on-screen key pad. The
 * constructor inflates the layout, loads every dish from MenuCache and shows them through the
 * adapter; tapping the search box shows the NinePatchTyper. Each key press or action rebuilds the
 * search text, re-filters the full dish list with matchesSearch, and setMenus swaps the adapter's
 * list. Tapping a row passes that dish to the OnSelectMenuListener if one is set.
 */
package com.brinotro.diandian.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.ui.waiter.BitmapCache;
import com.brinotro.diandian.widget.NinePatchTyper;

import java.util.ArrayList;
import java.util.List;

public final class MenuSelectorView extends RelativeLayout implements View.OnClickListener, NinePatchTyper.KeyPressListener {
	
	public interface OnSelectMenuListener {
		void onMenuSelected(Dish menu);
	}
	
	/**
	 * Shared by all instances and created once by the first, so the icon size comes from that
	 * first context's resources.
	 */
	private static BitmapCache cache;
	private LayoutInflater inflater;
	private MenuCache repository;
	private TextView searchBox;
	private NinePatchTyper typer;
	private ListView listView;
	/**
	 * setMenus replaces null with an empty list, so it is null only in edit mode.
	 */
	private List<Dish> menus;
	private OnSelectMenuListener listener;
	
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return menus != null ? menus.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return menus != null ? menus.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			Dish menu = menus.get(position);
			
			// Rows are recycled, so the click listener is attached once per new row and reads the
			// row's current position from the tag set below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.waiter_food_list_item, parent, false);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						Integer index = (Integer)v.getTag();
						if (index != null) {
							Dish menu = menus.get(index);
							if (listener != null) {
								listener.onMenuSelected(menu);
							}
						}
					}
				});
			}
			
			convertView.setTag(position);
			
			ImageView foodIcon = (ImageView) convertView.findViewById(R.id.icon);
			TextView foodTitle = (TextView) convertView.findViewById(R.id.title);
			TextView foodPrice = (TextView) convertView.findViewById(R.id.price);
			
			// Dishes without an icon show the default small menu image, also through the shared
			// cache.
			if (menu.icon != null) {
				Bitmap bitmap = cache.loadFile(menu.icon);
				foodIcon.setImageBitmap(bitmap);
			} else {
				Bitmap bitmap = cache.loadResource(getResources(), R.drawable.default_menu_small);
				foodIcon.setImageBitmap(bitmap);
			}
			
			foodTitle.setText(menu.displayCaption());

			// Flag 1 shows the row grey and struck through; both branches set strike and colour
			// because a recycled row may still carry the other state.
			boolean strikeText = menu.hasFlag(1);
			foodTitle.getPaint().setStrikeThruText(strikeText);
			foodPrice.getPaint().setStrikeThruText(strikeText);
			if (strikeText) {
				foodTitle.setTextColor(Color.GRAY);
				foodPrice.setTextColor(Color.GRAY);
			} else {
				foodTitle.setTextColor(getResources().getColor(R.color.orangered));
				foodPrice.setTextColor(Color.BLACK);
			}
			// One decimal is always shown: price 12 with unit "plate" reads "12.0/plate".
			foodPrice.setText(String.format("%.1f/%s", menu.price, menu.unit));

			return convertView;
		}
	};
	
	public MenuSelectorView(Context context) {
		super(context);
		
		// The height is 80% of the icon width, e.g. 100 px gives 80.
		if (cache == null) {
			int width = getResources().getDimensionPixelSize(R.dimen.waiter_menu_icon_width);
			int height = (int) (width * 0.8);
			cache = new BitmapCache(width, height);
		}
		
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.layout_menu_selector, this);
		
		// In the layout editor only the inflated layout is shown, with no data or listeners.
		if (!isInEditMode()) {
			repository = MenuCache.getInstance(((MyApp) context.getApplicationContext()).dataStore);
			searchBox = (TextView)findViewById(R.id.edtSearch);
			searchBox.setOnClickListener(this);
			
			typer = (NinePatchTyper)findViewById(R.id.typer);
			typer.setOnPressedListener(this);
			
			listView = (ListView)findViewById(R.id.menu_list_view);
			listView.setAdapter(adapter);
			
			List<Dish> allMenus = repository.getAllMenus();
			setMenus(allMenus);
		}
	}
	
	private void setMenus(List<Dish> menus) {
		this.menus = menus == null ? new ArrayList<Dish>() : menus;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Filters the full repository list each time, not the previous matches, so deleting a
	 * character widens the results again.
	 */
	private void setSearchText(String s) {
	
		searchBox.setText(s);
		
		List<Dish> matches = new ArrayList<Dish>();
		
		List<Dish> all = repository.getAllMenus();
		
		for (Dish m : all) {
			if (m.matchesSearch(s)) {
				matches.add(m);
			}
		}
		
		setMenus(matches);
	}

	@Override
	public final void onKeyPressed(char key) {
		CharSequence value = searchBox.getText();
		value = value.toString() + key;
		setSearchText(value.toString());
	}

	@Override
	public final void onActionPressed(int actionId) {
		switch (actionId) {
		case R.id.clear: {
			setSearchText("");
			break;
		}
		// Only hides the typer; the search text and results stay.
		case R.id.hide_typer: {
			typer.setVisibility(View.GONE);
			break;
		}
		// Does nothing when the text is already empty.
		case R.id.backspace: {
			String s = searchBox.getText().toString();
			if (s.length() > 0) {
				s = s.substring(0, s.length() - 1);
				setSearchText(s);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.edtSearch: {
			typer.setVisibility(VISIBLE);
			break;
		}
		default:
			break;
		}
	}
	
	public final void setOnSelectMenuListener(OnSelectMenuListener listener) {
		this.listener = listener;
	}
}
