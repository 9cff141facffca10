package com.evvonia.ijugou.ui.product.scene_bak;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evvonia.ijugou.R;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the header images, with a dot for each in the IconPageIndicator;
 * the list may be emptied and filled anew
 */
public class HeaderPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
  private ArrayList<HeaderImageFragment> fragments;

  public HeaderPagerAdapter(FragmentManager fm, ArrayList<HeaderImageFragment> fragments) {
    super(fm);
    this.fragments = fragments;
  }

  @Override public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override public int getCount() {
    return fragments.size();
  }

  @Override public int getItemPosition(Object object) {
    // the fragments are new ones after a refresh: let the pager take them again
    return POSITION_NONE;
  }

  @Override public int getIconResId(int index) {
    return R.drawable.header_indicator;
  }
}
