/*
 * Serves a caller-supplied list of fragments to a pager, with position i mapped to
 * fragments.get(i). The constructor stores the list reference, so the caller's list decides the
 * count. The state and position overrides only delegate to FragmentPagerAdapter.
 */
package com.brinotro.diandian.ui.kitchen;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public final class KitchenPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;

    public KitchenPagerAdapter(FragmentManager manager, ArrayList<Fragment> fragments) {
        super(manager);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position in the
        // manager.
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }
}
