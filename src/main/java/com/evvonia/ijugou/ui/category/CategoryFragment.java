package com.evvonia.ijugou.ui.category;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.common.RecyclableFragment;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.home.CategoryPagerAdapter;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import java.util.ArrayList;

// By default, the page that is adjacent to the current page is
// also maintained in the fragment manager so that the page transition is smooth
public class CategoryFragment extends Fragment implements UIInitializer,
		RecyclableFragment, UsageFragment
{
	// Store the context
	private Context context = null;
	// Store the view to show
	private View view = null;
	// Store the adapter to provider views for viewPager
	private CategoryPagerAdapter categoryPagerAdapter = null;

	// Store the categories
	private ArrayList<String> categories;
	// Store the fragments
	ArrayList<RecyclableFragment> fragments = null;
	// The maximum number of views to prepare on each side of the current view
	private static final int OFF_SCREEN_PAGE_LIMIT = 1;

	// ViewPager Sliding Tab
	private ViewPager vpCategories;
	private PagerSlidingTabStrip tabCategories = null;

	// Usage
	Usage usage = null;

	public CategoryFragment()
	{
		// Created here rather than in onStart so startUsage and stopUsage can run before the view
		// exists.
		createUsage();
	}

	/**
	 * Set the context
	 * 
	 * @param context
	 */
	public void setContext(Context context)
	{
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_category, container, false);
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// only load on the 1st time (and after clear())
		if (categoryPagerAdapter == null)
		{
			// clear() nulls the adapter, so the next onStart rebuilds the pager; onCreateView must
			// have set view again first, since getViews reads it.
			initUI();
			initViewPager();
		}
	}

	/**
	 * Clear the fragment
	 */
	public void clear()
	{
		try
		{
			view = null;
			categoryPagerAdapter = null;
			vpCategories = null;
			tabCategories = null;
			System.gc();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Get the title of the fragment
	 */
	public String getTitle()
	{
		// setContext must be called before this, or context is null.
		return context.getString(R.string.main_menu_category).toUpperCase();
	}

	// --------------------------------------------------------------------
	// Implement UIInitializer Interface
	@Override
	public void initUI()
	{
		getViews();
		adjustSizes();
		bindListeners();
	}

	@Override
	public void getViews()
	{
		vpCategories = (ViewPager) view.findViewById(R.id.vpCategories);
		tabCategories = (PagerSlidingTabStrip) view
				.findViewById(R.id.tabCategories);
	}

	@Override
	// dynamically adjust life elements
	public void adjustSizes()
	{
	}

	@Override
	public void initHandlers()
	{
	}

	@Override
	public void initAnimations()
	{
	}

	@Override
	public void bindListeners()
	{
		// Add OnPageChangeListener
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels)
			{
			}

			// The new page is initialised before off-screen pages are cleared and before usage
			// timers switch to it.
			@Override
			public void onPageSelected(int position)
			{
				// Load the fragment
				fragments.get(position).init();

				// Release the outdated fragments
				releaseFragments(position);

				// Use Usage
				updateUsages(position);
			}

		};
		// Bind the listener
		tabCategories.setOnPageChangeListener(onPageChangeListener);
	}

	// --------------------------------------------------------------------
	// Viewpager related methods
	// BEGIN
	private void initCategories()
	{
		// List order fixes tab order and the positions used by releaseFragments and updateUsages.
		categories = new ArrayList<String>(5);

		categories.add("Clothing");
		categories.add("Bag");
		categories.add("Home");
		categories.add("Travel");
		categories.add("Beauty");
	}

	private void initViewPager()
	{
		// Action for ViewPager
		// get categories
		initCategories();

		// Construct fragments
		fragments = new ArrayList<RecyclableFragment>();
		for (String category : categories)
		{
			CategoryProductFragment fragment = new CategoryProductFragment();
			fragment.setCategory(category);
			fragments.add(fragment);
		}

		// Define ViewPager
		categoryPagerAdapter = new CategoryPagerAdapter(
				getChildFragmentManager(), fragments);

		// bind adapter
		vpCategories.setAdapter(categoryPagerAdapter);
		// releaseFragments keeps this many pages on each side of the current one, matching what
		// the pager retains.
		vpCategories.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);

		// bind viewpager with tabCategories
		tabCategories.setViewPager(vpCategories);

		tabCategories.setShouldExpand(true);
	}

	/**
	 * Remove the fragments
	 * 
	 * @param curPosition
	 *            current position
	 */
	private void releaseFragments(int curPosition)
	{
		// Pages further than the offscreen limit are cleared. With limit 1 and current page 3 of
		// 5, previous is 1 and next is 5, so pages 0 and 1 are cleared and nothing after.
		int previous = curPosition - vpCategories.getOffscreenPageLimit() - 1;
		int next = curPosition + vpCategories.getOffscreenPageLimit() + 1;

		int size = fragments.size();

		if (previous >= 0)
		{
			for (int i = 0; i <= previous; i++)
			{
				fragments.get(i).clear();
			}
		}

		if (next < size)
		{
			for (int i = next; i < size; i++)
			{
				fragments.get(i).clear();
			}
		}
	}

	/**
	 * Refresh data
	 */
	public void refresh()
	{
		int size = fragments.size();
		for (int i = 0; i < size; i++)
		{
			fragments.get(i).refresh();
		}
	}

	@Override
	public void init()
	{
		// Requires initViewPager to have run; fragments is null until the first onStart.
		fragments.get(vpCategories.getCurrentItem()).init();
	}

	// =========================================================
	// END

	// =========================================================
	// Actions on callbacks
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.e("iJugou", "CategoryFragment onActivityResult");

		if (resultCode != Activity.RESULT_CANCELED)
		{
			switch (requestCode)
			{
			case 1:
				if (data.getBooleanExtra("SHARE_RESULT", false))
				{
					// Nothing to do after a successful share
				}
				break;
			}
		}
	}

	// =======================================================================
	// Use

	@Override
	public void createUsage()
	{
		usage = UsageHelper.createUsage("Category");
	}

	@Override
	public void startUsage()
	{
		usage.startTimer();

		// Before the first onStart there are no child fragments, so only this fragment's timer
		// starts.
		if (fragments == null || fragments.size() == 0)
		{
			return;
		}

		((UsageFragment) fragments.get(vpCategories.getCurrentItem()))
				.startUsage();
	}

	@Override
	public void stopUsage()
	{
		usage.stopTimer();

		if (fragments == null)
		{
			return;
		}

		UsageFragment usageFragment = null;
		// Every child is stopped, not just the current one; each entry must also be a
		// UsageFragment or the cast throws ClassCastException.
		for (int i = 0; i < fragments.size(); i++)
		{
			usageFragment = (UsageFragment) fragments.get(i);
			usageFragment.stopUsage();
		}
	}

	private void updateUsages(int position)
	{
		UsageFragment usageFragment = null;

		for (int i = 0; i < fragments.size(); i++)
		{
			usageFragment = (UsageFragment) fragments.get(i);

			// Exactly one child, the selected page, keeps its timer running.
			if (i == position)
			{
				usageFragment.startUsage();
			}
			else
			{
				usageFragment.stopUsage();
			}
		}
	}
}
