package com.evvonia.ijugou.ui.scene;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the header images; the list may be emptied and filled anew
 */
public class HeaderPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<HeaderImageFragment> fragments;

    public HeaderPagerAdapter(FragmentManager fm, ArrayList<HeaderImageFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // the fragments are new ones after a refresh: let the pager take them again
        return POSITION_NONE;
    }
}
