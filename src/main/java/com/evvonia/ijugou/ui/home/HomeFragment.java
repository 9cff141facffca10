/*
 * Shows the home screen: a tab strip and view pager holding three child pages (Latest, Video and
 * Star), plus a search bar whose tap shows a coming-soon toast. Setup waits for the first onStart
 * after onCreateView, which looks up the views, binds the search listener, builds the children and
 * adapter, and starts usage timing. The categoryPagerAdapter field doubles as the flag that this
 * setup has run. Selecting a page calls init on that child and moves usage timing so only that
 * child's timer runs, while this fragment's own Usage brackets the whole screen.
 */
package com.evvonia.ijugou.ui.home;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.common.RecyclableFragment;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.evvonia.ijugou.ui.home.star.HomeStarFragment;
import com.evvonia.ijugou.ui.home.video.HomeVideoFragment;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import java.util.ArrayList;

public class HomeFragment extends Fragment implements
		UIInitializer, RecyclableFragment, UsageFragment {
	
	
	ViewPager vpCategories;
	
	
	CategoryPagerAdapter categoryPagerAdapter;
	
	private ArrayList<String> categories;
	
	
	private ArrayList<RecyclableFragment> fragments;
	
	
	private RelativeLayout rlSearch;
	
	
	private View view;
	
	
	private PagerSlidingTabStrip tabCategories = null;
	
	
	Usage usage = null;
	
    
    /**
     * Touch-down coordinates on the search bar, kept between ACTION_DOWN and ACTION_UP so the up
     * handler can tell a tap from a drag.
     */
    private float x;
    

    private float y;
	
	
	public HomeFragment() {
		// Usage is made at construction, so usage is already set when onStart later calls
		// startUsage.
		createUsage();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_home, container, false);
	     return view;
	}

	
	@Override
	public void init() {
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// categoryPagerAdapter is assigned only in initCategories, so this branch runs once per
		// instance; later starts reuse the existing pager and children and do not restart usage
		// timing here.
		if (categoryPagerAdapter == null) {
			initUI();
			
			
			// With three pages, a limit of 2 keeps every page alive whichever one is shown, so no
			// child is torn down while swiping.
			vpCategories.setOffscreenPageLimit(2);
			
			// Runs after initUI so that fragments exists; startUsage then starts the timer of the
			// pager's current child, page 0 on the first start.
			startUsage();
        }
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	}

	
	
	@Override
	public void initUI() {
		// getViews must come first because the later steps use the views it finds, and it reads
		// view, so initUI needs onCreateView to have run.
		getViews();
		adjustSizes();
		bindListeners();
		
		initCategories();
	}
	
	
	private void initCategories() {
		// Children are ordered Latest, Video, Star; that order fixes their pager positions, which
		// onPageSelected, updateUsages and refresh index into.
		fragments = new ArrayList<RecyclableFragment>(3);
		
		HomeLatestFragment homeLatestFragment = new HomeLatestFragment();
		homeLatestFragment.setCategory("Latest");
		fragments.add(homeLatestFragment);
		
		HomeVideoFragment homeVideoFragment = new HomeVideoFragment();
		homeVideoFragment.setCategory("Video");
		fragments.add(homeVideoFragment);
		
		HomeStarFragment homeStarFragment = new HomeStarFragment();
		homeStarFragment.setCategory("Star");
		fragments.add(homeStarFragment);
		
		categoryPagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), fragments);
        vpCategories.setAdapter(categoryPagerAdapter);
        tabCategories.setViewPager(vpCategories);
        tabCategories.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageSelected(int position) {
			    // The newly shown child does its deferred setup through init, then only its usage
			    // timer is left running.
			    fragments.get(position).init();
	        	updateUsages(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	
	@Override
	public void getViews() {
		rlSearch = (RelativeLayout) view.findViewById(R.id.rlSearch);
		vpCategories = (ViewPager) view.findViewById(R.id.vpCategories);
		tabCategories = (PagerSlidingTabStrip) view.findViewById(R.id.tabCategories);
	}

	
	@Override
	public void adjustSizes() {
		
	}

	
	@Override
	public void initHandlers() {
		
	}

	
	@Override
	public void initAnimations() {
		
	}

	
	@Override
	public void bindListeners() {
		rlSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				   case MotionEvent.ACTION_DOWN:
					   // Press feedback: opaque grey while the finger is down; UP and CANCEL set
					   // the same colour with alpha 0 to clear it.
					   v.setBackgroundColor(Color.argb(0xff, 0xd1, 0xd2, 0xd4));
					   x = event.getX();
				       y = event.getY();
				       break;
				   case MotionEvent.ACTION_MOVE:
					   break;
				   case MotionEvent.ACTION_UP:
					   // A release within Setting.SHIFT of the press point on both axes counts as
					   // a tap; with a SHIFT of 10, a press at (100, 40) released at (106, 47) is
					   // a tap, while one released at (100, 55) is a drag and shows nothing.
					   if (Math.abs(event.getX() - x) <= Setting.SHIFT
								&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						   ToastHelper.warning(getActivity(), getString(R.string.prompt_coming_soon));
					   }
					   v.setBackgroundColor(Color.argb(0x0, 0xd1, 0xd2, 0xd4));
			           break;
				   case MotionEvent.ACTION_CANCEL:
					   v.setBackgroundColor(Color.argb(0x0, 0xd1, 0xd2, 0xd4));
					   break;
				}  
				// Returning true consumes ACTION_DOWN, which is what keeps the MOVE, UP and CANCEL
				// events of the gesture coming to this listener.
				return true;
			}
		});
	}
	
	
    private void releaseFragments(int curPosition) {
        // Clears each child more than one position away from curPosition. With three children and
        // curPosition 2, startIndex is 0 so child 0 is cleared, and endIndex 4 is past the end so
        // nothing more is.
        int startIndex = curPosition - 2;
        int endIndex = curPosition + 2;
       
        if (startIndex >= 0) {
            for (int tmpPosition = 0; tmpPosition <= startIndex; tmpPosition++) {
                fragments.get(tmpPosition).clear();
            }
        }
       
        if (endIndex < fragments.size()) {
            for (int tmpPosition = endIndex; tmpPosition < fragments.size(); tmpPosition++) {
                fragments.get(tmpPosition).clear();
            }
        }
    }
	

	@Override
	public void clear() {
		
	}


	@Override
	public String getTitle() {
		return null;
	}

	
	@Override
	public void refresh() {
		
		// Only the first child, the Latest page, is refreshed; the size check avoids get(0) on an
		// empty list.
		if (fragments.size() != 0) {
			fragments.get(0).refresh();
		}
	}
	
	
	@Override
	public void createUsage() {
		this.usage = UsageHelper.createUsage("Home");
	}


	@Override
	public void startUsage() {
		usage.startTimer();
		
		// The null check lets startUsage run before initCategories, in which case only this
		// screen's own timer starts.
		if (fragments != null && fragments.size() != 0) {
			((UsageFragment)fragments.get(vpCategories.getCurrentItem())).startUsage();
		}
	}


	@Override
	public void stopUsage() {
		usage.stopTimer();
		
		// Every child is stopped, not only the shown one, so no child keeps counting once the home
		// screen stops being timed.
		for (int i = 0; i < fragments.size(); i++) {
			UsageFragment usageFragment = (UsageFragment) fragments.get(i);
			usageFragment.stopUsage();
		}
	}
	
	
	private void updateUsages(int index) {
		// The child at index is started and every other is stopped, so one child timer runs at a
		// time; each child must implement UsageFragment for the cast to succeed.
		for (int i = 0; i < fragments.size(); i++) {
			UsageFragment usageFragment = (UsageFragment) fragments.get(i);
			if (i == index) {
				usageFragment.startUsage();
			} else {
				usageFragment.stopUsage();
			}
		}
	}
	
}
