/*
 * Runs the restaurant admin home screen: four tab pages in a ViewPager, with a sliding cursor and
 * tab text colors that follow the selected page. onCreate first routes elsewhere when needed. With
 * no tables and the guide flag set, it opens the step-by-step setup and closes. With no restaurant
 * record, it offers a return to login. Otherwise it checks the subscription level and expiry, then
 * builds the tabs and pages. The page listener and the fields cursorOffset and currentTab share
 * the cursor position between page changes. The options menu and back key lead to settings, web
 * pages and a two-press exit.
 */
package com.brinotro.diandian.ui.admin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.LoginActivity;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.SettingsActivity;
import com.brinotro.diandian.adapter.FragmentViewPagerAdapter;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.ui.BuyOrRenewWebActivity;
import com.brinotro.diandian.ui.InnerWebActivity;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.util.ArrayList;

public class AdminMainActivity extends FragmentActivity {

    private DataManager _dm;
	private ViewPager viewPager;
	private ArrayList<Fragment> fragments;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always fall outside the 2000 ms window.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Half the width of one tab in pixels; the page listener doubles it to get the distance
	 * between neighbouring tab positions.
	 */
	int cursorOffset = 0;
	/**
	 * Index of the page shown before a change; the page listener reads it as the start of the
	 * cursor animation, then overwrites it.
	 */
	int currentTab = 0;
	View cursor;
	TextView tabOperation;
	TextView tabMenu;
	TextView tabTable;
	TextView tabUser;
	int normalTextColor;
	int selectedTextColor;
	/**
	 * Added to each tab step in the page listener; with the value left at 0 it adds nothing.
	 */
	int extraOffset;
	
    /**
     * Maps a tab label to its page index. It only moves the ViewPager and does not change the
     * cursor or text colors itself.
     */
    private final class TabClickListener implements View.OnClickListener {
    	
    	private int tabIndex = 0;
		public TabClickListener(int index) {
			this.tabIndex = index;
		}
		
		@Override
		public final void onClick(View v) {
			viewPager.setCurrentItem(this.tabIndex);
		}
    }
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so finishAll on the login-return path can
		// close this screen too.
		AppActivityManager.getInstance().pushActivity(this);
		this.setContentView(R.layout.activity_admin_main);
		
		Resources resource = this.getResources();
		normalTextColor = resource.getColor(R.color.admin_tab_text_color);
		selectedTextColor = resource.getColor(R.color.admin_tab_text_color_selected);
		
		_dm = ((MyApp) getApplication()).dataStore;
		Intent intent = getIntent();
		// A missing intent or a missing extra both count as true, so the guide is shown unless a
		// caller passes false.
		boolean guide = intent != null ? intent.getBooleanExtra("param_show_guide", true) : true;
		// With the guide enabled and no tables, it hands off to setup and finishes. None of the
		// tab or page setup below runs, because it lives in the else branch.
		if (guide && _dm.getAllTables().size() == 0) {
			intent = new Intent(AdminMainActivity.this, AdminStepByStep.class);
			startActivity(intent);
			this.finish();
		} else {
			Restaurant rest = _dm.getRestaurant();
			if (rest != null) {
				// A null level is handled as having no plan yet, so the buy page opens on top of
				// this screen while setup continues.
				if (rest.level == null) {
					Intent intent2 = new Intent(AdminMainActivity.this, BuyOrRenewWebActivity.class);
					intent2.putExtra(BuyOrRenewWebActivity.EXTRA_TYPE, BuyOrRenewWebActivity.TYPE_BUY);
					startActivity(intent2);
				} else {
					int level = rest.level;
					Date expireDate = rest.expireDate;
					// The window is 10*24*3600*1000 = 864,000,000 ms (10 days), which still fits
					// in an int. A date already past gives a negative difference, so it also
					// triggers the warning. Level 0 never triggers it.
					if (level != 0 && expireDate != null && (expireDate.getTime() - System.currentTimeMillis() < 10*24*3600*1000)) {
						AlertDialog dialog = DialogUtils.showAlert(AdminMainActivity.this, android.R.string.dialog_alert_title, R.string.msg_will_expire, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Confirming the expiry warning opens the renewal page,
										// not the buy page.
										openRenewalPage();
									}
								});
						dialog.show();
					}
				}
				// Level 0 gets a tappable banner instead of the dialog. Tapping it opens renewal
				// and hides the banner, since 8 is View.GONE.
				if (rest.level != null && rest.level == 0) {
					View hint = findViewById(R.id.top_hint);
					hint.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							openRenewalPage();
							v.setVisibility(8);
						}
					});
					hint.setVisibility(View.VISIBLE);
				}
				// 显示餐厅的名字
				this.setTitle(rest.name);
				
		        this.tabOperation = (TextView) this.findViewById(R.id.tv_tab_operation);
		        this.tabMenu = (TextView) this.findViewById(R.id.tv_tab_menu);
		        this.tabTable = (TextView) this.findViewById(R.id.tv_tab_table);
		        this.tabUser = (TextView) this.findViewById(R.id.tv_tab_user);
				
		        // 添加TAB切换监听器
		        this.tabOperation.setOnClickListener(new TabClickListener(0));
		        this.tabMenu.setOnClickListener(new TabClickListener(1));
		        this.tabTable.setOnClickListener(new TabClickListener(2));
		        this.tabUser.setOnClickListener(new TabClickListener(3));
		        
		        DisplayMetrics dm = new DisplayMetrics();
		        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		        int screenWidth = dm.widthPixels;

		        this.cursor = findViewById(R.id.cursor);
		        // Sizes the cursor to a quarter of the screen width and 10 px high, so it matches
		        // one of the four tabs. For a 1080 px screen: width 270, cursorOffset 135.
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth/4, 10);
		        this.cursor.setLayoutParams(lp);
		        this.cursorOffset = (screenWidth/4)/2;
		        
		        Matrix matrix = new Matrix();
		        matrix.postTranslate(this.cursorOffset, 0);
		        
		        //fragments
		        viewPager = (ViewPager) findViewById(R.id.vPager);
		        // The order here must match the TabClickListener indices 0 to 3 and the cases in
		        // onPageChanged.
		        this.fragments = new ArrayList<Fragment>();
		        Fragment fragment;
		        fragment = new OperationFragment();
		        fragments.add(fragment);
		        fragment = new AdminMenuCategoryListFragment();
		        fragments.add(fragment);
		        fragment = new AdminTableFragment();
		        fragments.add(fragment);
		        fragment = new AdminUserFragment();
		        fragments.add(fragment);
		        
		        FragmentViewPagerAdapter viewPagerAdapter = new FragmentViewPagerAdapter(this.getSupportFragmentManager(), viewPager, fragments);
		        // The listener is attached after the adapter is built. Its field initializer runs
		        // only now, so cursorOffset must already be set above, or every offset would be 0.
		        viewPagerAdapter.listener = new FragmentViewPagerAdapter.PageSelectListener() {
		            int tabOffset1;
		            int tabOffset2;
		            int tabOffset3;

		            {
		                // Offsets are the cursor's x position for tabs 1 to 3, with tab 0 at 0.
		                // With cursorOffset 135 and extraOffset 0, they are 270, 540 and 810.
		                tabOffset1 = AdminMainActivity.this.cursorOffset*2+AdminMainActivity.this.extraOffset;
		                tabOffset2 = tabOffset1*2;
		                tabOffset3 = tabOffset1*3;
		            }

		            @Override
		            public final void onPageChanged(int i) {

		            	// For each target page, the branch taken by currentTab picks the
		            	// animation's start x and greys the old tab. The new tab is then always
		            	// colored as selected.
		            	TranslateAnimation ta = null;

		                switch (i) {
		                case  0:
		                    if (AdminMainActivity.this.currentTab == 1) {
		        				// Moves from tab 1 back to the origin. Every animation here starts
		        				// at the old tab's offset and ends at the new one's.
		        				ta = new TranslateAnimation(tabOffset1, 0, 0, 0);
		        				AdminMainActivity.this.tabMenu.setTextColor(AdminMainActivity.this.normalTextColor);
		        			} else if (AdminMainActivity.this.currentTab == 2) {
		        				ta = new TranslateAnimation(tabOffset2, 0, 0, 0);
		        				AdminMainActivity.this.tabTable.setTextColor(AdminMainActivity.this.normalTextColor);
		        			} else if (AdminMainActivity.this.currentTab == 3) {
		        				ta = new TranslateAnimation(tabOffset3, 0, 0, 0);
		        				AdminMainActivity.this.tabUser.setTextColor(AdminMainActivity.this.normalTextColor);
		        			}
		                    AdminMainActivity.this.tabOperation.setTextColor(AdminMainActivity.this.selectedTextColor);
		                    break;
		                case  1:
		                    if (AdminMainActivity.this.currentTab == 0) {
		        				ta = new TranslateAnimation(0, tabOffset1, 0, 0);
		        				AdminMainActivity.this.tabOperation.setTextColor(AdminMainActivity.this.normalTextColor);
		        			} else if (AdminMainActivity.this.currentTab == 2) {
		        				ta = new TranslateAnimation(tabOffset2, tabOffset1, 0, 0);
		        				AdminMainActivity.this.tabTable.setTextColor(AdminMainActivity.this.normalTextColor);
		        			} else if (AdminMainActivity.this.currentTab == 3) {
		        				ta = new TranslateAnimation(tabOffset3, tabOffset1, 0, 0);
		        				AdminMainActivity.this.tabUser.setTextColor(AdminMainActivity.this.normalTextColor);
		        			}
		                    AdminMainActivity.this.tabMenu.setTextColor(AdminMainActivity.this.selectedTextColor);
		                    break;
		                case  2:
		                    if (AdminMainActivity.this.currentTab == 0) {
		        				ta = new TranslateAnimation(0, tabOffset2, 0, 0);
		        				AdminMainActivity.this.tabOperation.setTextColor(AdminMainActivity.this.normalTextColor);
		        			} else if (AdminMainActivity.this.currentTab == 1) {
		        				ta = new TranslateAnimation(tabOffset1, tabOffset2, 0, 0);
		        				AdminMainActivity.this.tabMenu.setTextColor(AdminMainActivity.this.normalTextColor);
		        			} else if (AdminMainActivity.this.currentTab == 3) {
		        				ta = new TranslateAnimation(tabOffset3, tabOffset2, 0, 0);
		        				AdminMainActivity.this.tabUser.setTextColor(AdminMainActivity.this.normalTextColor);
		        			}
		                    AdminMainActivity.this.tabTable.setTextColor(AdminMainActivity.this.selectedTextColor);
		                    break;
		                case  3:
		                    if (AdminMainActivity.this.currentTab == 0) {
		        				ta = new TranslateAnimation(0, tabOffset3, 0, 0);
		        				AdminMainActivity.this.tabOperation.setTextColor(AdminMainActivity.this.normalTextColor);
		        			} else if (AdminMainActivity.this.currentTab == 1) {
		        				ta = new TranslateAnimation(tabOffset1, tabOffset3, 0, 0);
		        				AdminMainActivity.this.tabMenu.setTextColor(AdminMainActivity.this.normalTextColor);
		        			} else if (AdminMainActivity.this.currentTab == 2) {
		        				ta = new TranslateAnimation(tabOffset2, tabOffset3, 0, 0);
		        				AdminMainActivity.this.tabTable.setTextColor(AdminMainActivity.this.normalTextColor);
		        			}
		                    AdminMainActivity.this.tabUser.setTextColor(AdminMainActivity.this.selectedTextColor);
		                    break;
		                }						
		                // Updated before the animation starts, so the next change animates from
		                // the tab just reached.
		                AdminMainActivity.this.currentTab = i;
		                // The animation does not move the view itself, so fill-after keeps the
		                // cursor drawn at its end position. The next animation then starts from
		                // that same spot.
		                ta.setFillAfter(true);
		                ta.setDuration(300);
		                AdminMainActivity.this.cursor.startAnimation(ta);
		            }

		        };
			} else {
				// With no restaurant record, no tabs or pages are built. The only way on is the
				// dialog below.
				AlertDialog confirm = DialogUtils.showMessage(
						"提示",
						"获取餐厅信息失败", AdminMainActivity.this);
				confirm.setButton(AlertDialog.BUTTON_POSITIVE, "确定",  
				    new DialogInterface.OnClickListener() { 
				        public void onClick(DialogInterface dialog, int which) { 
				    		// Stored data is cleared, then the login screen opens and every
				    		// registered activity is finished, including this one.
				    		_dm.clearAllData();
				    		
			    			Intent intent = new Intent(AdminMainActivity.this, LoginActivity.class);
			    			startActivity(intent);
			    			
			    			AppActivityManager.getInstance().finishAll();
			    			AdminMainActivity.this.finish();
			    			
				        } 
			    }); 
				confirm.show(); 
			}
		}
		
	}
    
    /**
     * Shared by the expiry dialog, the level-0 banner and menu item 12. It always opens the page
     * in renew mode, unlike the buy mode used when the level is null.
     */
    final void openRenewalPage() {
    	Intent intent2 = new Intent(this, BuyOrRenewWebActivity.class);
		intent2.putExtra(BuyOrRenewWebActivity.EXTRA_TYPE, BuyOrRenewWebActivity.TYPE_RENEW);
		startActivity(intent2);
    }
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The submenu has id 1 and is always shown in the action bar. Its items use ids 2 to 12,
		// listed in display order rather than id order. Those ids must match the cases in
		// onOptionsItemSelected.
		SubMenu morMenu = menu.addSubMenu(Menu.NONE, 1, Menu.NONE, R.string.tab_more);
		morMenu.setIcon(R.drawable.ic_more);
		morMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		morMenu.add(Menu.NONE, 2, Menu.NONE, R.string.title_activity_restaurant_info);
		morMenu.add(Menu.NONE, 3, Menu.NONE, R.string.title_activity_admin_printer);
		morMenu.add(Menu.NONE, 9, Menu.NONE, R.string.settings_bill_print);
		morMenu.add(Menu.NONE, 8, Menu.NONE, R.string.title_activity_menu_global_remarks);
		morMenu.add(Menu.NONE, 6, Menu.NONE, R.string.title_activity_admin_device);
		morMenu.add(Menu.NONE, 4, Menu.NONE, R.string.title_activity_configure);
		morMenu.add(Menu.NONE, 5, Menu.NONE, R.string.title_activity_contact_us);
		morMenu.add(Menu.NONE, 7, Menu.NONE, R.string.title_activity_user_manual);
		morMenu.add(Menu.NONE, 10, Menu.NONE, R.string.title_activity_admin_weixin_info);
		morMenu.add(Menu.NONE, 11, Menu.NONE, R.string.menu_item_share);
		morMenu.add(Menu.NONE, 12, Menu.NONE, R.string.menu_item_buyme);
		
		return true;
	}

	@Override
	protected void onDestroy() {
		// Unregisters before the superclass tears down, matching the push in onCreate.
		AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always returns true and is consumed, so the default back action never runs.
		// Other keys go to the superclass.
		boolean r = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			// Press at t=0: the toast shows and the time is recorded. Press again at t=1500: the
			// gap is 1500 ms, so the screen finishes and the P2P service is reset. Press again at
			// t=2500 instead: the toast shows again and the time is updated.
			if (currentTime - lastBackPressTime > 2000) {
				ToastUtil.show(this, "再按一次退出程序");
				lastBackPressTime = System.currentTimeMillis();
			} else {
				this.finish();
				MyApp.resetP2PService();
			}
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids come from onCreateOptionsMenu. Id 1 (the submenu itself) and any unknown id fall
		// through to the superclass call only.
		switch (item.getItemId()) {
			case 2: {
				Intent intent = new Intent(this, AdminRestaurantInfoActivity.class);
				// The action string tells the restaurant info screen it is editing existing data.
				intent.setAction("modifyRestaurantInfo");
				startActivity(intent);
				break;
			}
			case 3: {
				Intent intent = new Intent(this, AdminPrinterActivity.class);
				startActivity(intent);
				break;
			}
			case 4: {
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;
			}
			case 5: {
				Intent intent = new Intent(this, InnerWebActivity.class);
				// In-app web pages get their URL and title through the "url" and "title" extras.
				intent.putExtra("url", "https://api.shop.example/contactUs");
				intent.putExtra("title", getResources().getString(R.string.title_activity_contact_us));
				startActivity(intent);
				break;
			}
			case 6: {
				Intent intent = new Intent(this, AdminDeviceActivity.class);
				startActivity(intent);
				break;
			}
			case 7: {
				// The user manual opens in an outside app via ACTION_VIEW rather than
				// InnerWebActivity.
				Uri uri = Uri.parse("http://www.shop.example/usermanual.html");
				Intent it = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(it);
				break;
			}
			case 8: {
				Intent intent = new Intent(this, AdminMenuGlobalRemarkActivity.class);
				startActivity(intent);
				break;
			}
			case 9: {
				Intent intent = new Intent(this, AdminBillPrintActivity.class);
				startActivity(intent);
				break;
			}
			case 10: {
				Intent intent = new Intent(this, InnerWebActivity.class);
				intent.putExtra("title", getResources().getString(R.string.title_activity_admin_weixin_info));
				intent.putExtra("url", "https://api.shop.example/restaurantWenXin/showInfo");
				startActivity(intent);
				break;
			}
			case 11: {
				Intent intent = new Intent(this, InnerWebActivity.class);
				intent.putExtra("title", this.getResources().getString(R.string.title_share));
				intent.putExtra("url", "https://api.shop.example/share/test");
				startActivity(intent);
				break;
			}
			case 12: {
				openRenewalPage();
				break;
			}
		}
		// Every handled case also falls through to the superclass, and its return value is passed
		// back.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Page end and pause are reported to the Umeng analytics agent, pairing with the start and
		// resume calls in onResume.
		MobclickAgent.onPageEnd("AdminMainActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start and resume use the same page name as onPause, so each visit is counted as one
		// session of this screen.
		MobclickAgent.onPageStart("AdminMainActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}
}
