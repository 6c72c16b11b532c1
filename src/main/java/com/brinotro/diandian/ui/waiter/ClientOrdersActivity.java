/*
 * Shows two ClientOrderListFragment pages in a ViewPager, with list types 0 and 1, under two tab
 * labels and a sliding cursor. A tab click sets the pager page. The page listener then colours the
 * tabs and animates the cursor from the previously selected tab to the new one. A history menu
 * item opens ClientOrdersHistoryActivity. The activity registers with the shared activity manager
 * on create and removes itself on destroy.
 */
package com.brinotro.diandian.ui.waiter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.R;
import com.brinotro.diandian.adapter.FragmentViewPagerAdapter;

import java.util.ArrayList;

public class ClientOrdersActivity extends FragmentActivity {

    ViewPager viewPager;
    private ArrayList fragments;

    View cursorView;
    TextView restaurantTab;
    TextView takeOutTab;

    /**
     * Set to a quarter of the screen width, so one tab is 2 * cursorOffset wide. For example, a
     * width of 1080 gives an offset of 270 and a tab width of 540.
     */
    int cursorOffset = 0;
    int normalTabColor;
    int selectedTabColor;

    /**
     * This is the tab the cursor currently sits under, and it is the start point of the next
     * animation.
     */
    int selectedTab = 0;
    int pendingTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_client_orders);

        AppActivityManager.getInstance().pushActivity(this);

        Resources resources = getResources();
        normalTabColor = resources.getColor(R.color.admin_tab_text_color);
        selectedTabColor = resources.getColor(R.color.admin_tab_text_color_selected);

        restaurantTab = (TextView) findViewById(R.id.tv_tab_restaurant_orders);
        takeOutTab = (TextView) findViewById(R.id.tv_tab_take_out_orders);
        restaurantTab.setOnClickListener(new TabClickListener(this, 0));
        takeOutTab.setOnClickListener(new TabClickListener(this, 1));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayWidth = dm.widthPixels;

        cursorView = findViewById(R.id.cursor);
        // The cursor is half the screen wide, matching one tab, and 10 pixels tall.
        cursorView.setLayoutParams(new LinearLayout.LayoutParams(displayWidth / 2, 10));

        cursorOffset = displayWidth / 2 / 2;

        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);

        viewPager = (ViewPager) findViewById(R.id.vPager);
        fragments = new ArrayList();
        ClientOrderListFragment listFragment;
        Bundle args;

        listFragment = new ClientOrderListFragment();
        args = new Bundle();
        args.putInt("listType", 0);
        listFragment.setArguments(args);
        fragments.add(listFragment);

        listFragment = new ClientOrderListFragment();
        args = new Bundle();
        args.putInt("listType", 1);
        listFragment.setArguments(args);
        fragments.add(listFragment);

        // Page changes reach PageChangeListener through the listener field set on this helper.
        FragmentViewPagerAdapter helper = new FragmentViewPagerAdapter(getSupportFragmentManager(), viewPager, fragments);
        helper.listener = new PageChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Id 2 is the history item added in onCreateOptionsMenu.
            case 2:
                startActivity(new Intent(this, ClientOrdersHistoryActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The id 2 given here is the one onOptionsItemSelected checks.
        MenuItem menuItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.title_activity_client_order_list_history);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.weixinlishi);
        return true;
    }

    @Override
    protected void onDestroy() {
        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * A tab shows the page of its list type.
     */
    static final class TabClickListener implements View.OnClickListener {
        private final ClientOrdersActivity activity;
        private final int index;

        TabClickListener(ClientOrdersActivity activity, int index) {
            this.activity = activity;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            activity.viewPager.setCurrentItem(index);
        }
    }

    /**
     * Moves the cursor under the selected tab and colours the tab texts.
     */
    static final class PageChangeListener extends FragmentViewPagerAdapter.PageSelectListener {
        private final ClientOrdersActivity activity;

        PageChangeListener(ClientOrdersActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageChanged(int position) {
            int tabWidth = 2 * activity.cursorOffset;
            // The cursor moves from the old tab's x to the new one's. For example, going from tab
            // 0 to 1 at width 1080 moves it from 0 to 540.
            TranslateAnimation animation = new TranslateAnimation(activity.selectedTab * tabWidth, position * tabWidth, 0.0F, 0.0F);
            activity.restaurantTab.setTextColor(position == 0 ? activity.selectedTabColor : activity.normalTabColor);
            activity.takeOutTab.setTextColor(position == 1 ? activity.selectedTabColor : activity.normalTabColor);
            // selectedTab is updated only after the animation has read the old value.
            activity.selectedTab = position;
            // fillAfter keeps the cursor at the end point, because the animation does not move the
            // view itself.
            animation.setFillAfter(true);
            animation.setDuration(300L);
            activity.cursorView.startAnimation(animation);
        }
    }
}
