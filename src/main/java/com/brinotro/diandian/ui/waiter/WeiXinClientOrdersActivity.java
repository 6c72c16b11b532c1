/*
 * Shows WeChat client orders on two swipeable pages, restaurant orders with listType 0 and
 * take-out orders with listType 1, each a ClientOrderListFragment. Tapping a tab header moves the
 * ViewPager, and page changes reach a listener that slides a half-width cursor and swaps the tab
 * text colors, using currentTab as the page being left. Each fragment reports a count through its
 * OrderCountListener, which shows or hides the matching unread badge. The activity registers with
 * AppActivityManager in onCreate and removes itself in onDestroy, reports page start and end to
 * MobclickAgent, and opens the history screen from an action bar item.
 */
package com.brinotro.diandian.ui.waiter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.R;
import com.brinotro.diandian.adapter.FragmentViewPagerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class WeiXinClientOrdersActivity extends FragmentActivity {
	private ViewPager pager;
	/**
	 * Added into the cursor step in the page listener; onCreate leaves it at its default.
	 */
	int tabWidth;
	/**
	 * A quarter of the screen width, set in onCreate before the page listener reads it.
	 */
	int cursorOffset;
	View cursorView;
	private ArrayList<Fragment> fragments;
	/**
	 * Page shown before a change; the page listener reads it to pick where the slide starts, then
	 * overwrites it.
	 */
	int currentTab;
	int normalColor;
	int selectedColor;
	TextView restaurantTab;
	TextView takeOutTab;
	TextView restaurantUnreadView;
	TextView takeOutUnreadView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.cursorOffset = 0;
		this.currentTab = 0;
		getActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_client_orders);
		AppActivityManager.getInstance().pushActivity(this);
		Resources res = getResources();
		this.normalColor = res.getColor(R.color.admin_tab_text_color);
		this.selectedColor = res.getColor(R.color.admin_tab_text_color_selected);

		this.restaurantTab = ((TextView) findViewById(R.id.tv_tab_restaurant_orders));
		this.takeOutTab = ((TextView) findViewById(R.id.tv_tab_take_out_orders));
		this.restaurantUnreadView = ((TextView) findViewById(R.id.tv_unread_restaurant_number));
		this.takeOutUnreadView = ((TextView) findViewById(R.id.tv_unread_take_out_number));
		// Each header click only selects its page; colors and cursor change in the page listener.
		findViewById(R.id.rl_tab_restaurant).setOnClickListener(new TabClickListener(0));
		findViewById(R.id.rl_tab_take_out).setOnClickListener(new TabClickListener(1));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;

		// the cursor spans half of the screen, one tab wide
		this.cursorView = findViewById(R.id.cursor);
		// Both sizes are pixels: half the screen wide and 10 px tall.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPixels / 2, 10);
		this.cursorView.setLayoutParams(params);

		// A 1080 px wide screen gives 1080 / 2 / 2 = 270.
		this.cursorOffset = (widthPixels / 2 / 2);
		Matrix matrix = new Matrix();
		matrix.postTranslate(this.cursorOffset, 0.0F);

		this.pager = ((ViewPager) findViewById(R.id.vPager));
		this.fragments = new ArrayList<Fragment>();
		ClientOrderListFragment restaurantListFragment = new ClientOrderListFragment();
		Bundle args = new Bundle();
		// The two fragments differ only in this argument, 0 here and 1 for the second page, and in
		// which badge their count drives.
		args.putInt("listType", 0);
		restaurantListFragment.setArguments(args);
		// The badge hides at zero and shows the count otherwise.
		restaurantListFragment.orderCountListener = new ClientOrderListFragment.OrderCountListener() {
			@Override
			public void onCountChanged(int count) {
				if (count == 0) {
					WeiXinClientOrdersActivity.this.restaurantUnreadView.setVisibility(View.GONE);
				} else {

					WeiXinClientOrdersActivity.this.restaurantUnreadView.setVisibility(View.VISIBLE);
					WeiXinClientOrdersActivity.this.restaurantUnreadView.setText(String.valueOf(count));
				}

			}
		};
		this.fragments.add(restaurantListFragment);
		ClientOrderListFragment takeoutListFragment = new ClientOrderListFragment();
		Bundle args2 = new Bundle();
		args2.putInt("listType", 1);
		takeoutListFragment.setArguments(args2);
		// Same show-or-hide rule as the restaurant badge, driving the take-out badge.
		takeoutListFragment.orderCountListener = new ClientOrderListFragment.OrderCountListener() {
			@Override
			public void onCountChanged(int count) {
				if (count == 0) {
					WeiXinClientOrdersActivity.this.takeOutUnreadView.setVisibility(View.GONE);
				} else {
					WeiXinClientOrdersActivity.this.takeOutUnreadView.setVisibility(View.VISIBLE);
					WeiXinClientOrdersActivity.this.takeOutUnreadView.setText(String.valueOf(count));
				}
			}
		};
		this.fragments.add(takeoutListFragment);
		// The order of the fragment list sets the page order: index 0 restaurant, index 1
		// take-out, matching the indices given to TabClickListener.
		FragmentViewPagerAdapter fragmentViewPagerAdapter = new FragmentViewPagerAdapter(
				getSupportFragmentManager(), this.pager, this.fragments);
		fragmentViewPagerAdapter.listener = new FragmentViewPagerAdapter.PageSelectListener() {
			// These are computed once when the listener is built, so cursorOffset must already be
			// set. With a 1080 px screen and tabWidth at its default 0, oneTab = 540 and twoTabs = 1080.
			int oneTab = 2 * WeiXinClientOrdersActivity.this.cursorOffset + WeiXinClientOrdersActivity.this.tabWidth;
			int twoTabs = this.oneTab * 2;

			@Override
			public void onPageChanged(int position) {
				TranslateAnimation animation = null;
				// On a 1080 px screen, moving from page 0 to page 1 slides the cursor from x 270
				// to 540, and moving from page 1 back to page 0 slides it from 540 to 0.
				switch (position) {
				case 0:
					if (WeiXinClientOrdersActivity.this.currentTab == 1) {
						animation = new TranslateAnimation(this.oneTab, 0.0F, 0.0F, 0.0F);
						WeiXinClientOrdersActivity.this.takeOutTab
								.setTextColor(WeiXinClientOrdersActivity.this.normalColor);
					} else if (WeiXinClientOrdersActivity.this.currentTab == 2) {
						animation = new TranslateAnimation(this.twoTabs, 0.0F, 0.0F, 0.0F);
						WeiXinClientOrdersActivity.this.takeOutTab.setTextColor(WeiXinClientOrdersActivity.this.normalColor);
					}
					WeiXinClientOrdersActivity.this.restaurantTab.setTextColor(WeiXinClientOrdersActivity.this.selectedColor);
					break;
				case 1:
					if (WeiXinClientOrdersActivity.this.currentTab == 0) {
						animation = new TranslateAnimation(WeiXinClientOrdersActivity.this.cursorOffset, this.oneTab, 0.0F,
								0.0F);
						WeiXinClientOrdersActivity.this.restaurantTab
								.setTextColor(WeiXinClientOrdersActivity.this.normalColor);
					} else if (WeiXinClientOrdersActivity.this.currentTab == 2) {
						animation = new TranslateAnimation(this.twoTabs, this.oneTab, 0.0F, 0.0F);
						WeiXinClientOrdersActivity.this.takeOutTab.setTextColor(WeiXinClientOrdersActivity.this.normalColor);
					}
					// Whichever branch ran, the take-out tab ends up with the selected color on
					// page 1.
					WeiXinClientOrdersActivity.this.takeOutTab.setTextColor(WeiXinClientOrdersActivity.this.selectedColor);
				}
				// Updated only after the switch, because both cases read the page being left.
				WeiXinClientOrdersActivity.this.currentTab = position;
				// Fill-after keeps the cursor at its end position once the 300 ms slide is over.
				animation.setFillAfter(true);
				animation.setDuration(300L);
				WeiXinClientOrdersActivity.this.cursorView.startAnimation(animation);
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		// 2 is the id given to the history item in onCreateOptionsMenu, so both must change
		// together.
		case 2:
			Intent intent = new Intent(this, WeiXinClientOrdersHistoryActivity.class);
			startActivity(intent);
			break;
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0, item id 2 and order 0; the id is what onOptionsItemSelected matches.
		android.view.MenuItem historyItem = menu.add(0, 2, 0, R.string.title_activity_client_order_list_history);
		// The history icon stays in the action bar.
		historyItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		historyItem.setIcon(R.drawable.weixinlishi);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the pushActivity call in onCreate.
		AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The same page name goes to onPageStart in onResume, so start and end pair up.
		MobclickAgent.onPageEnd("WeiXinClientOrdersActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("WeiXinClientOrdersActivity");
		MobclickAgent.onResume(this);
	}

	/**
	 * Bound to one page index at construction and moves the pager to it on each click.
	 */
	private final class TabClickListener implements View.OnClickListener {
		private int position;

		public TabClickListener(int position) {
			this.position = position;
		}

		@Override
		public final void onClick(View v) {
			WeiXinClientOrdersActivity.this.pager.setCurrentItem(this.position);
		}
	}
}
