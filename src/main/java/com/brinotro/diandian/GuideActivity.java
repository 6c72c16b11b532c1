/*
 * Builds a five-page introduction in a ViewPager with a row of indicator dots that follows the
 * selected page. Four pages are single images. The fifth overlays a start button and a more-info
 * button on an image. All images come from one BitmapCache, and onDestroy recycles each cached
 * bitmap still reachable and empties the cache. The start button opens a dialog whose two buttons
 * both launch LoginActivity and finish the guide; one of them also opens the user manual in a
 * browser.
 */
package com.brinotro.diandian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.diandian.ui.waiter.BitmapCache;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 引导页面Activity
 */
public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ViewPager pager;
	/**
	 * The same view instances stay in this list for the activity's lifetime, and the adapter hands
	 * them out by index.
	 */
	private ArrayList<View> pages;
	private ViewGroup dotsGroup;
	
	private BitmapCache bitmapCache;
	
	/**
	 * There is one dot per page at the matching index, so onPageSelected can address the dots by
	 * page position.
	 */
	private ImageView[] dots;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		
		this.bitmapCache = new BitmapCache(1080, 1920);
		
		// 搭建引导页面
		ArrayList<View> pageViews = new ArrayList<View>();
		ImageView page1 = new ImageView(this);
		page1.setImageBitmap(bitmapCache.loadResource(getResources(), R.drawable.guide1_1));
		pageViews.add(page1);
		ImageView page2 = new ImageView(this);
		page2.setImageBitmap(bitmapCache.loadResource(getResources(), R.drawable.guide2_1));
		pageViews.add(page2);
		ImageView page3 = new ImageView(this);
		page3.setImageBitmap(bitmapCache.loadResource(getResources(), R.drawable.guide3_1));
		pageViews.add(page3);
		ImageView page4 = new ImageView(this);
		page4.setImageBitmap(bitmapCache.loadResource(getResources(), R.drawable.guide4_1));
		pageViews.add(page4);
		
		// 建立最后一个页面，并添加“开始使用”和“了解更多”按钮
		RelativeLayout.LayoutParams params;		// 按钮布局参数
		// A RelativeLayout lets the image fill the page while the button column is anchored to the
		// bottom centre over it.
		RelativeLayout layout5 = new RelativeLayout(this);
		layout5.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		ImageView page5Image = new ImageView(this);
		Bitmap page5Bitmap = bitmapCache.loadResource(getResources(), R.drawable.guide5_1);
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		page5Image.setLayoutParams(params);
		page5Image.setImageBitmap(page5Bitmap);
		layout5.addView(page5Image);
		
		LinearLayout layout5_1 = new LinearLayout(this);
		layout5_1.setOrientation(LinearLayout.VERTICAL);
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Integer pixel arithmetic; for a 1920-pixel-high display this is 960 - 640 - 30 = 290
		// pixels above the bottom edge.
		params.bottomMargin = dm.heightPixels / 2 - dm.heightPixels / 3 - 30;
		layout5_1.setLayoutParams(params);
		
		Button button_start = new Button(this);		// 开始使用
		button_start.setText("开始使用");
		button_start.setTextColor(Color.WHITE);
		button_start.setTextSize(20);
		button_start.setBackgroundResource(R.drawable.selector_plae_blue_button);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		button_start.setPadding(50, 15, 50, 15);
		button_start.setLayoutParams(lparams);
		button_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 显示提示消息
				TextView tv = new TextView(GuideActivity.this);
				android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(layoutParams);
				Drawable drawable = GuideActivity.this.getResources()
						.getDrawable(R.drawable.user_manual);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight()); 
				tv.setCompoundDrawables(null, null, null, drawable);
				tv.setText(GuideActivity.this.getString(R.string.message_read_user_manual));
				tv.setPadding(10, 10, 10, 10);
				
				// The negative button leads to the manual and the positive one defers it. Starting
				// LoginActivity before the browser means leaving the browser returns to the login
				// screen.
				new AlertDialog.Builder(GuideActivity.this)
					.setTitle(R.string.default_alert_title)
					.setView(tv)
					.setNegativeButton(R.string.goto_read_user_manual, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
								startActivity(intent);
								
								Uri uri = Uri.parse("http://www.vendor.example/usermanual.html");
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
								
								GuideActivity.this.finish();
							}
						})
					.setPositiveButton(R.string.read_user_manual_later_on, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
								startActivity(intent);
								GuideActivity.this.finish();
							}
						})
					.create().show();
			}
		});
		layout5_1.addView(button_start);
		
		Button button_detail = new Button(this);	// 了解更多
		button_detail.setText("了解更多");
		button_detail.setTextColor(Color.WHITE);
		button_detail.setTextSize(20);
		button_detail.setBackgroundResource(R.drawable.selector_plae_blue_button);
		lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The top margin separates this button from the start button above it.
		lparams.topMargin = 15;
		button_detail.setPadding(50, 15, 50, 15);
		button_detail.setLayoutParams(lparams);
		button_detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.vendor.example/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		layout5_1.addView(button_detail);
		
		layout5.addView(layout5_1);
		
		pageViews.add(layout5);
		
		this.pages = pageViews;
		// 建立点表示
		this.dots = new ImageView[this.pages.size()];
		
		this.pager = ((ViewPager)findViewById(R.id.guidePages));
		this.dotsGroup = ((ViewGroup)findViewById(R.id.dotsGroup));
		
		// 设置底部点表示
		for (int i = 0; i < this.pages.size(); i++) {
			// 布局
			ImageView dot = new ImageView(this);
			// Dots are 20 by 20 pixels with 2-pixel side margins, laid out in dotsGroup in page
			// order.
			lparams = new LinearLayout.LayoutParams(20, 20);
			lparams.rightMargin = 2;
			lparams.leftMargin = 2;
			dot.setLayoutParams(lparams);
			dot.setPadding(20, 0, 20, 0);
			
			this.dots[i] = dot;
			
			// 若为第一张显示图片，则设置指针为选中状态
			if (i == 0) {
				this.dots[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				this.dots[i].setBackgroundResource(R.drawable.page_indicator);
			}
			this.dotsGroup.addView(this.dots[i]);
		}
		
		// viewpager设置
		this.pager.setAdapter(new GuidePagerAdapter());
		this.pager.setOnPageChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// 回收缓存的图片
		BitmapCache cache = this.bitmapCache;
		// Each value is a SoftReference that may already have been cleared, hence the null check
		// before recycling.
		for (SoftReference<Bitmap> reference : cache.cache.values()) {
			Bitmap bitmap = reference.get();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		// Clearing the map drops the recycled bitmaps so no later lookup can return one.
		cache.cache.clear();
		super.onDestroy();
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageSelected(int position) {
		// 设置底部小点选中状态
		for (int i = 0; i < dots.length; i++) {
			dots[position].setBackgroundResource(R.drawable.page_indicator_focused);
			if (position != i) {
				dots[i].setBackgroundResource(R.drawable.page_indicator);
			}
		}
	}
	
	// 此类用于填充ViewPager中的页面
	private final class GuidePagerAdapter extends PagerAdapter {
		private GuidePagerAdapter() {}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(pages.get(position));
		}
		
		@Override
		public void finishUpdate(View container) {}
		
		@Override
		public int getCount() {
			return pages.size();
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(pages.get(position), 0);
			return pages.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view as its key.
			return view == object;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		
		@Override
		public Parcelable saveState() {
			// Returning null means no adapter state is kept across configuration changes; the
			// pages are rebuilt in onCreate.
			return null;
		}
		
		@Override
		public void startUpdate(View container) {}
	}
	
}
