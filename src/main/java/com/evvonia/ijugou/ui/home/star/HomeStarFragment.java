/*
 * Shows the star page as a nested tab strip and pager of StarFragment children for the categories
 * All, Male and Female. The first onStart after onCreateView looks up the views, binds the page
 * listener, builds the pager and then creates the Usage, with categoryPagerAdapter acting as the
 * flag that this setup has run. Selecting a page calls init on that child, clears children far
 * from it and moves usage timing to it. init and refresh read fragments and startUsage reads
 * usage, all of which are set in the first onStart.
 */
package com.evvonia.ijugou.ui.home.star;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.common.CategoryFactory;
import com.evvonia.ijugou.ui.common.RecyclableFragment;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.home.CategoryPagerAdapter;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import java.util.ArrayList;

public class HomeStarFragment extends Fragment implements
        UIInitializer, RecyclableFragment, UsageFragment {
	
	
	/**
	 * Pages kept alive on each side of the shown one; releaseFragments uses the same value so it
	 * never clears a page the pager still keeps.
	 */
	private static final int OFF_SCREEN_PAGE_LIMIT = 1;

	
	private View view = null;
	
	
	private CategoryPagerAdapter categoryPagerAdapter = null;
	
	
	ArrayList<RecyclableFragment> fragments = null;
	
	
	private PagerSlidingTabStrip tabCategories = null;

	
	ViewPager vpCategories;
	
	
	private String category;
	
	
	private ArrayList<String> categories;
	
	
	Usage usage = null;

	
    public void setCategory(String category) {
    	this.category = category;
    }

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_home_star, container, false);
        return view;
	}

	
	@Override
	public void init() {		
		// Forwards to the shown child, which is how the parent's page selection reaches the star
		// lists.
		fragments.get(vpCategories.getCurrentItem()).init();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// clear() nulls categoryPagerAdapter, so the next onStart after it runs this whole setup
		// again.
		if (categoryPagerAdapter == null) {
			initUI();
			initViewPager();
			
			// Unlike the sibling pages, usage is created here rather than in a constructor, so it
			// exists only after the first onStart.
			createUsage();
        }
	}

	
	@Override
	public void clear() {
		// Drops references to the view and pager objects; the children in fragments are kept, and
		// System.gc only requests a collection.
		try {
			view = null;
			categoryPagerAdapter = null;
			tabCategories = null;
			vpCategories = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public String getTitle() {
		return CategoryFactory.getTitle(category);
	}

	
	@Override
	public void initUI() {
		getViews();
		adjustSizes();
		bindListeners();
	}
	
	
	@Override
	public void getViews() {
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
		// Bound before initViewPager fills fragments, which works because the listener reads
		// fragments only when a page is selected.
		tabCategories.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			
			@Override
			public void onPageSelected(int position) {
				// init lets the new page load first, then far pages are cleared and timing moves
				// to the new page.
				fragments.get(position).init();
	        	releaseFragments(position);
	        	updateUsages(position);
			}
			
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
    
    private void initCategories() {
    	// This order fixes the tab and pager positions of the three categories.
    	categories = new ArrayList<String>(3);
    	categories.add("All");
    	categories.add("Male");
    	categories.add("Female");
    }
    
    
    private void initViewPager() {
    	initCategories();
    	fragments = new ArrayList<RecyclableFragment>();
        for (String category : categories) {
	        StarFragment starFragment = new StarFragment();
	        starFragment.setCategory(category);
			fragments.add(starFragment);
		}
        categoryPagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), fragments);
        vpCategories.setAdapter(categoryPagerAdapter);
		vpCategories.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
        tabCategories.setViewPager(vpCategories);
    }
	
    
    private void releaseFragments(int curPosition) {
        // With OFF_SCREEN_PAGE_LIMIT 1, startIndex is curPosition-2 and endIndex curPosition+2, so
        // only pages outside curPosition±1 are cleared: for three pages, position 0 clears page 2,
        // position 2 clears page 0, and position 1 clears none.
        int startIndex = (curPosition - 1) - OFF_SCREEN_PAGE_LIMIT;
        int endIndex = (curPosition + 1) + OFF_SCREEN_PAGE_LIMIT;
        
        int size = fragments.size();
       
        if (startIndex >= 0) {
            for (int tmpPosition = 0; tmpPosition <= startIndex; tmpPosition++) {	    
            	fragments.get(tmpPosition).clear();
            }
        }
       
        if (endIndex < size) {
            for (int tmpPosition = endIndex; tmpPosition < size; tmpPosition++) {
            	fragments.get(tmpPosition).clear();
            }
        }
    }
    
	
	@Override
	public void refresh() {
		// Every category is refreshed, whereas HomeFragment refreshes only its first child.
		int size = fragments.size();
		for (int i = 0; i < size; i++) {
			fragments.get(i).refresh();
		}
	}
	
	
	@Override
	public void createUsage() {
		this.usage = UsageHelper.createUsage("Home.Star");
	}


	@Override
	public void startUsage() {
		usage.startTimer();
		
		// The null check lets startUsage run before the pager is built, in which case only this
		// page's own timer starts.
		if (fragments != null && fragments.size() != 0) {
			((UsageFragment)fragments.get(vpCategories.getCurrentItem())).startUsage();
		}
	}


	@Override
	public void stopUsage() {
		usage.stopTimer();
		
		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				UsageFragment usageFragment = (UsageFragment) fragments.get(i);
				usageFragment.stopUsage();
			}
		}
	}
	
	
	private void updateUsages(int index) {
		// The child at index is started and every other stopped, so one star category is timed at
		// a time.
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
