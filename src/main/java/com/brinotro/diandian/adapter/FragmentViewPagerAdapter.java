/*
 * Binds a fixed fragment list to a ViewPager: the constructor installs this object as both the
 * pager's adapter and its page-change listener, instantiateItem adds each fragment to the
 * FragmentManager on first use and attaches its view, and onPageSelected pauses the previous page,
 * resumes the new one and notifies an optional listener. currentPosition is the only state carried
 * between page selections.
 */
package com.brinotro.diandian.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager管理Fragment的Adapter(不能动态删除fragment)
 */
public final class FragmentViewPagerAdapter extends PagerAdapter implements
		ViewPager.OnPageChangeListener {

	private int currentPosition = 0;
	private List<Fragment> fragments;
	private List<String> titles;
	private ViewPager viewPager;
	private FragmentManager fragmentManager;

	public PageSelectListener listener;

	public FragmentViewPagerAdapter(FragmentManager fragmentManager,
			ViewPager viewPager, List<Fragment> fragments) {
		this.fragments = fragments;
		this.fragmentManager = fragmentManager;
		this.viewPager = viewPager;
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		// Only the view is detached; the fragment stays added, so a later instantiateItem skips
		// the transaction and just re-attaches its view.
		container.removeView(fragments.get(position).getView());
	}

	@Override
	public final int getCount() {
		return fragments.size();
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = fragments.get(position);
		if (!fragment.isAdded()) { 
			// 如果fragment还没有被加入
			FragmentTransaction ft = fragmentManager.beginTransaction();

			// The fragment tag is the title at the same index when titles is set, otherwise the
			// fragment's simple class name.
			String title = null;
			if (null != titles) {
				title = titles.get(position);
			} else {
				title = fragment.getClass().getSimpleName();
			}
			ft.add(fragment, title);
			ft.commit();
			
			// Runs the add immediately so that fragment.getView() below returns the view created
			// by the fragment.
			fragmentManager.executePendingTransactions();
		}
		// A view that already has a parent cannot be added again, so it is attached only when it
		// is free.
		if (fragment.getView().getParent() == null) {
			container.addView(fragment.getView()); 
		}

		return fragment.getView();
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(int position) {
		// currentPosition starts at 0, so the first selection pauses page 0, e.g. selecting page 2
		// first pauses fragment 0 and resumes fragment 2.
		fragments.get(currentPosition).onPause();
		if (fragments.get(position).isAdded()) {
			fragments.get(position).onResume();
		}
		currentPosition = position;
		
		if (null != listener) {
			listener.onPageChanged(position);
		}
	}
	
	/**
	 * Default no-op callback; callers subclass it and override onPageChanged to react to page
	 * changes.
	 */
	public static class PageSelectListener {
		public void onPageChanged(int pageIndex) {
			
		}
	}
}
