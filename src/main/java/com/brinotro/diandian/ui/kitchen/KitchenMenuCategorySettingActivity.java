/*
 * Shows each menu category as a checkable row and saves the IDs of the unchecked ones to the
 * "device_info" shared preferences under "kitchen_menu_category_setting". onCreate fills the list,
 * restores the checks from the stored set, and on a first run with nothing stored checks every row
 * and saves at once. Row clicks and the select-all button keep excludedCategoryIds in step with
 * the ListView's own check states, and confirm saves and closes with result 1. On a first run the
 * home button does nothing, and back has to be pressed twice to leave.
 */
package com.brinotro.diandian.ui.kitchen;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.adapter.DataListAdapter;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.Category;
import com.brinotro.util.ToastUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets the user choose which menu categories the kitchen uses. excludedCategoryIds holds the IDs of
 * unchecked categories. A row is checked exactly when its ID is absent from the set, and that set
 * is what gets saved.
 */
public class KitchenMenuCategorySettingActivity extends ListActivity
		implements
			View.OnClickListener {

	private LocalCacheStore dataManager;

	private CategoryAdapter adapter = null;

	private final class CategoryAdapter
			extends
				DataListAdapter<Category> {
		@Override
		public final List<Category> loadItems() {

			return dataManager.getCategories();
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			CheckedItemHolder holder = null;
			if (convertView == null) {

				// The platform's checked-row layout supplies the CheckedTextView whose check mark
				// the ListView drives in multiple-choice mode, so getView only sets the caption.
				convertView = View.inflate(parent.getContext(),
						android.R.layout.simple_list_item_checked, null);

				holder = new CheckedItemHolder();
				holder.label = (CheckedTextView) convertView
						.findViewById(android.R.id.text1);

				convertView.setTag(holder);
			} else {
				holder = (CheckedItemHolder) convertView.getTag();
			}

			Category category = items.get(position);
			holder.label.setText(category.caption);

			return convertView;
		}

	}

	private final class CheckedItemHolder {
		CheckedTextView label;
	}

	// 记录未勾选的分类ID
	private Set<String> excludedCategoryIds = new HashSet<String>();

	private long lastBackPressTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		AppActivityManager.getInstance().pushActivity(this);

		getActionBar().setHomeButtonEnabled(true);
		this.setContentView(R.layout.activity_kitchen_menu_category_setting);

		ListView list = this.getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.btn_select_all).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);

		dataManager = ((MyApp) this.getApplication()).dataStore;
		this.adapter = new CategoryAdapter();
		this.setListAdapter(adapter);
		// The stored exclusions below are applied by row index against adapter.items, so the list
		// has to be loaded first.
		adapter.reload();

		Set<String> categorySettings = dataManager.getCategorySettings();

		// On a first run with nothing stored, every row is checked and an empty exclusion set is
		// saved. With no categories at all the save is refused, because 0 excluded equals 0 rows.
		if (dataManager.isFirstRun()
				&& (null == categorySettings || categorySettings.size() == 0)) {
			setAllChecked(true);
			saveSelection();
		}
		// A stored ID marks its row unchecked and every other row is checked, so categories added
		// since the last save start out included. Stored IDs of categories that are no longer
		// listed are not carried into excludedCategoryIds.
		if (null != categorySettings) {
			List<Category> categories = adapter.items;
			for (int i = 0; i < categories.size(); i++) {
				Category c = categories.get(i);
				if (categorySettings.contains(c.id)) {
					excludedCategoryIds.add(c.id);
					list.setItemChecked(i, false);
				} else {
					excludedCategoryIds.remove(c.id);
					list.setItemChecked(i, true);
				}
			}
		}
	}

	private void setAllChecked(boolean checked) {
		ListView list = getListView();
		int n = list.getCount();
		for (int i = 0; i < n; i++) {
			list.setItemChecked(i, checked);
		}

		// Keeps the set equal to the rows' check states: all checked means nothing is excluded,
		// and all unchecked means every listed ID is excluded.
		if (checked) {
			this.excludedCategoryIds.clear();
		} else {
			for (Category c : adapter.items) {
				this.excludedCategoryIds.add(c.id);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppActivityManager.getInstance().removeActivity(this);
	}

	@Override
	protected void onListItemClick(ListView l, final View v, int position,
			final long id) {
		super.onListItemClick(l, v, position, id);

		Category category = (Category) getListAdapter().getItem(position);
		// The multiple-choice ListView has already flipped this row's check, so flipping the ID's
		// membership keeps the two in step.
		if (this.excludedCategoryIds.contains(category.id)) {
			this.excludedCategoryIds.remove(category.id);
		} else {
			this.excludedCategoryIds.add(category.id);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_select_all :

				// Acts as a toggle: when every row is unchecked it checks them all, and otherwise,
				// even when only some are checked, it unchecks them all.
				if (this.excludedCategoryIds.size() == this.getListView()
						.getCount()) {
					setAllChecked(true);
				} else {
					setAllChecked(false);
				}
				break;

			case R.id.btn_confirm :
				if (saveSelection()) {
					this.setResult(1);
					this.finish();
				}
				break;

			default :
				;
		}
	}

	private boolean saveSelection() {
		boolean closable = true;

		// All rows unchecked means nothing is chosen, so nothing is written and false keeps the
		// screen open.
		if (this.excludedCategoryIds.size() == this.getListView().getCount()) {
			ToastUtil.show(this, "需要至少选择一个分类");

			closable = false;
		} else {
			dataManager.context.getSharedPreferences("device_info", 0).edit()
					.putStringSet("kitchen_menu_category_setting",
							this.excludedCategoryIds)
					.commit();
		}

		return closable;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home : {
				// On a first run home is ignored, so the screen can only be left by confirming or
				// by the double back press.
				if (!dataManager.isFirstRun()) {
					this.finish();
				}
			}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (dataManager.isFirstRun()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Two presses within 2000 ms leave. A press at 10000 ms shows the hint and records
				// the time, a press at 11500 ms then finishes, and one at 12500 ms would only show
				// the hint again.
				if ((System.currentTimeMillis() - lastBackPressTime) > 2000L) {
					ToastUtil.show(this, "再按一次退出程序");
					lastBackPressTime = System.currentTimeMillis();
				} else {
					finish();
					MyApp.resetP2PService();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
