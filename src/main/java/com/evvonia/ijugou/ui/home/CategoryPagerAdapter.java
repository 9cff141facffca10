/*
 * Serves one RecyclableFragment per page to a FragmentPagerAdapter, in list order, and takes each
 * tab's title from that same fragment's getTitle.
 */
package com.evvonia.ijugou.ui.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evvonia.ijugou.ui.common.RecyclableFragment;

import java.util.ArrayList;

/**
 * Pages of a tab strip: one fragment per category, titled by the fragment
 */
public class CategoryPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<RecyclableFragment> fragments;

    public CategoryPagerAdapter(FragmentManager fm, ArrayList<RecyclableFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The list is typed RecyclableFragment, so each element must also be a Fragment subclass
        // or this cast throws ClassCastException.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }
}
