/*
 * Hosts four video category pages in a ViewPager with a tab strip. onStart builds the pages once.
 * Each page change initializes the selected page, clears pages more than OFF_SCREEN_PAGE_LIMIT
 * away through RecyclableFragment.clear, and moves the usage timers so only the selected page's
 * timer runs. refresh and stopUsage reach every page, while init and startUsage reach only the
 * current one.
 */
package com.evvonia.ijugou.ui.home.video;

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

/**
 * 首页的视频页面
 */
public class HomeVideoFragment extends Fragment implements UIInitializer, RecyclableFragment, UsageFragment {
    /**
     * The ViewPager keeps this many pages on each side of the current one; releaseFragments clears
     * the pages beyond that range.
     */
    private static final int OFF_SCREEN_PAGE_LIMIT = 2;
    private String category;
    private View view = null;//这个Fragment对应的view
    /**
     * 不同类别视频列表的viewpager
     */
    private ViewPager vpCategories;

    /**
     * 类别的PagerAdapter
     */
    private CategoryPagerAdapter categoryPagerAdapter = null ;

    /**
     * 类别列表
     */
    private ArrayList<String> categories;

    /**装载不同类别视频的Fragment*/
    ArrayList<RecyclableFragment> fragments = null;

    /**装载类别的PagerSlidingTabStrip*/
    private PagerSlidingTabStrip tabCategories = null;

    /**
     * Created in onStart, so startUsage and stopUsage need onStart to have run first.
     */
    Usage usage = null;//用于跟踪分析用户行为

    public HomeVideoFragment(){
    }

    public void setCategory(String category){
        this.category = category;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**提供这个Fragment的View*/
        view = inflater.inflate(R.layout.fragment_home_video, container, false);
        return view;
    }

    @Override
    public void init() {
        // Needs onStart to have built fragments and the ViewPager; only the visible page is
        // initialized here, and the others wait for onPageSelected.
        fragments.get(vpCategories.getCurrentItem()).init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // categoryPagerAdapter is null on first start and after clear(), so the views, pages and
        // Usage are rebuilt only then.
        if (categoryPagerAdapter == null) {
            initUI();
            initViewPager();//初始化ViewPager
            createUsage();
        }
    }

    @Override
    public void clear() {
        try {
            // Dropping the views and adapter makes the next onStart rebuild everything, including
            // a new list of pages.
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
        vpCategories = (ViewPager)view.findViewById(R.id.vpCategories);
        tabCategories = (PagerSlidingTabStrip)view.findViewById(R.id.tabCategories);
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
    public void bindListeners(){
        // Registered on the tab strip, which passes on the ViewPager's page changes once
        // setViewPager has been called in initViewPager.
        tabCategories.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels){

            }

            @Override
            public void onPageSelected(int position){
                fragments.get(position).init();
                releaseFragments(position);
                updateUsages(position);
            }

            @Override
            public void onPageScrollStateChanged(int state){

            }
        });
    }

    private void initCategories(){
        // This order is both the tab order and the index into fragments.
        categories = new ArrayList<String>(4);
        categories.add("Korean");
        categories.add("Variety");
        categories.add("Chinese");
        categories.add("American");
    }

    private void initViewPager(){
        initCategories();
        fragments = new ArrayList<RecyclableFragment>();
        for(String category : categories){
            VideoFragment fragment = new VideoFragment();
            fragment.setCategory(category);
            fragments.add(fragment);
        }
        // The child fragment manager is used because the pages are nested inside this fragment.
        categoryPagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(),fragments);
        vpCategories.setAdapter(categoryPagerAdapter);
        vpCategories.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
        tabCategories.setViewPager(vpCategories);
    }

    private void releaseFragments(int curPosition){
        // Pages more than OFF_SCREEN_PAGE_LIMIT away from curPosition are cleared. With 4 pages
        // and a limit of 2, position 3 gives previous 0, so page 0 is cleared, and next 6, which
        // is past the end. Position 0 gives previous -3 and next 3, so page 3 is cleared.
        int previous = curPosition - OFF_SCREEN_PAGE_LIMIT - 1;
        int next = curPosition + OFF_SCREEN_PAGE_LIMIT + 1;
        int size = fragments.size();
        if(previous >= 0){
            for(int i = 0;i <= previous;i++){
                fragments.get(i).clear();
            }
        }
        if(next < size){
            for(int i = next;i < size;i++){
                fragments.get(i).clear();
            }
        }
    }

    @Override
    public void refresh() {
        int size = fragments.size();
        for (int i = 0; i < size; i++)
            fragments.get(i).refresh();
    }

    @Override
    public void createUsage() {
        usage = UsageHelper.createUsage("Home.Video");
    }

    @Override
    public void startUsage() {
        usage.startTimer();
        if (fragments != null) {
            if (fragments.size() != 0) {
                // Only the current page's timer starts; each page is cast to UsageFragment for
                // this.
                UsageFragment usageFragment = (UsageFragment) fragments.get(vpCategories.getCurrentItem());
                usageFragment.startUsage();
            }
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

    /**
     * Starts the timer of the page at position and stops every other page's timer.
     */
    private void updateUsages(int position) {
        for (int i = 0; i < fragments.size(); i++) {
            UsageFragment usageFragment = (UsageFragment) fragments.get(i);
            if (i == position) {
                usageFragment.startUsage();
            } else {
                usageFragment.stopUsage();
            }
        }
    }
}
