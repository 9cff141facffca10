/*
 * Shows favorite products as a tabbed ViewPager, with one FavoriteProductFragment page per
 * category plus edit and return buttons. Views and pages are built once in onStart, after the view
 * has been inflated. A page's init runs when that page is selected, and pages beyond the
 * off-screen limit are cleared. Edit mode is toggled for all pages together, and usage timing runs
 * for this fragment and for the selected page only.
 */
package com.evvonia.ijugou.ui.favorite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.common.RecyclableFragment;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.home.CategoryPagerAdapter;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import java.util.ArrayList;

public class FavoriteFragment extends Fragment implements UIInitializer,RecyclableFragment,UsageFragment{
	/**
	 * ViewPager keeps this many pages on each side of the current one; releaseFragments reads the
	 * limit back to decide which pages to clear.
	 */
	private static final int OFF_SCREEN_PAGE_LIMIT = 1;
	/**
	 * Set only through setContext; getTitle dereferences it, so setContext must come before
	 * getTitle.
	 */
	private Context context = null;
	private View view = null;
	
	private ViewPager vpCategories;
	private ImageView ivEdit = null;

	private CategoryPagerAdapter categoryPagerAdapter = null;
	ArrayList<RecyclableFragment> fragments = null;
	private PagerSlidingTabStrip tabCategories = null;
	private ArrayList<String> categories;
	
	private boolean isEditMode = false;
	private boolean isShowingReturnButton = false;
	private boolean isInFavoriteActivity = false;
	//Usage
	Usage usage = null;
	//Return button
	private ImageView ivReturn;
	
	public void setContext(Context context){
		this.context = context;
	}
	public FavoriteFragment() {
		// Creating the usage here makes it non-null before startUsage or stopUsage can be called.
		createUsage();
	}
	public void setIsInFavoriteActivity(boolean isInFavoriteActivity) {
		this.isInFavoriteActivity = isInFavoriteActivity;
	}
	
	public void setIsShowingReturnButton(boolean isShowingReturnButton) {
		this.isShowingReturnButton = isShowingReturnButton;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.fragment_favorite, container,false);
		return this.view;
	}
	
	/**
	 * Needs the pages that onStart builds; it initializes only the page currently shown.
	 */
	public void init(){
		this.fragments.get(this.vpCategories.getCurrentItem()).init();
	}
	@Override
	public void onStart() {
		super.onStart();
		// A null adapter marks the pager as not built, so repeated onStart calls do not rebuild
		// it; clear resets the adapter to null, so the next onStart builds again.
		if(this.categoryPagerAdapter == null){
			initUI();
			initViewPager();
		}
	}
	public void clear(){
		try{
			// The page list and usage are kept; only the view, adapter, pager and tab references
			// are dropped.
			this.view = null;
			this.categoryPagerAdapter = null;
			this.vpCategories = null;
			this.tabCategories = null;
			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public String getTitle(){
		return this.context.getString(R.string.main_menu_favorite).toUpperCase();
	}
	@Override
	public void initUI() {
		// getViews runs first because bindListeners uses the views it finds; initHandlers and
		// initAnimations are not part of this sequence.
		getViews();
		adjustSizes();
		bindListeners();
	}

	@Override
	public void getViews(){
		this.vpCategories = (ViewPager)this.view.findViewById(R.id.vpCategories);
		this.tabCategories = (PagerSlidingTabStrip)this.view.findViewById(R.id.tabCategories);
		this.ivReturn = (ImageView)this.view.findViewById(R.id.ivReturn);
		this.ivEdit = (ImageView)this.view.findViewById(R.id.ivEdit);
		if(isShowingReturnButton){
			this.ivReturn.setVisibility(View.VISIBLE);
		}else{
			this.ivReturn.setVisibility(View.GONE);
		}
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
		this.tabCategories.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				// Order: initialize the new page, clear pages outside the off-screen window, then
				// move usage timing to the new page.
				FavoriteFragment.this.fragments.get(index).init();
				releaseFragments(index);
				updateUsages(index);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		this.ivEdit.setOnClickListener(new View.OnClickListener() {
			private void setIsEditMode(boolean isEditMode){
				// Every page is cast to FavoriteProductFragment, so edit mode reaches all five
				// pages, including those not on screen.
				for(RecyclableFragment f: FavoriteFragment.this.fragments){
					FavoriteProductFragment fragment = (FavoriteProductFragment)f;
					fragment.setIsEditMode(isEditMode);
				}
				
				FavoriteFragment.this.isEditMode = isEditMode;
				//Update icon
				if(isEditMode){
					FavoriteFragment.this.ivEdit.setImageResource(R.drawable.mine_icon_save);
				}else{
					FavoriteFragment.this.ivEdit.setImageResource(R.drawable.favorite_icon_edit);
				}
			}
			@Override
			public void onClick(View v) {
				// Each tap flips the mode, so the icon alternates between save and edit.
				setIsEditMode(!isEditMode);
			}
		});
		this.ivReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When hosted in FavoriteActivity, this finish plays that activity's slide-out
				// animation.
				FavoriteFragment.this.getActivity().finish();
			}
		});
	}
	private void initCategories(){
		// The order here sets the tab order; the values equal CategoryFactory's FAVORITE_ keys.
		this.categories = new ArrayList<String>(5);
		this.categories.add("Clothing");
		this.categories.add("Bag");
		this.categories.add("Home");
		this.categories.add("Travel");
		this.categories.add("Beauty");
	}
	
	private void initViewPager(){
		initCategories();
		this.fragments = new ArrayList<RecyclableFragment>();
		
		for(String category:this.categories){
			FavoriteProductFragment fragment = new FavoriteProductFragment();
			fragment.setCategory(category);
			this.fragments.add(fragment);
		}
		
		// The page listener initializes pages only on selection, so the first page is initialized
		// here when hosted in FavoriteActivity.
		if(isInFavoriteActivity){
			this.fragments.get(0).init();
		}
		this.categoryPagerAdapter = new CategoryPagerAdapter(this.getChildFragmentManager(), this.fragments);
		
		this.vpCategories.setAdapter(categoryPagerAdapter);
		this.vpCategories.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
		
		this.tabCategories.setViewPager(this.vpCategories);
		this.tabCategories.setShouldExpand(true);
	}
	/**
	 * Release resources of those not-in-view fragments
	 */
	private void releaseFragments(int curPosition){
		// With limit 1 and current page 0, previous is -2 and next is 2, so pages 2 to 4 are
		// cleared; at page 3, previous is 1 and next is 5, so pages 0 and 1 are cleared and none
		// after.
		int previousToBeRemoved = curPosition - this.vpCategories.getOffscreenPageLimit() - 1;
		int nextToBeRemoved = curPosition + this.vpCategories.getOffscreenPageLimit() + 1;
		
		int size = fragments.size();
		//remove previous fragments
		if(previousToBeRemoved >= 0){
			for(int i =0 ; i<= previousToBeRemoved; i++){
				this.fragments.get(i).clear();
			}
		}
		
		//remove next fragments
		if(nextToBeRemoved < size){
			for(int i = nextToBeRemoved; i < size;i++){
				this.fragments.get(i).clear();
			}
		}
	}
	@Override
	public void refresh(){
		int size = this.fragments.size();
		for(int i = 0 ;i < size ; i++){
			this.fragments.get(i).refresh();
		}
	}
	@Override
	public void createUsage() {
		this.usage = UsageHelper.createUsage("Favorite");
	}
	@Override
	public void startUsage() {
		// This fragment's timer starts even before pages exist; the current page is cast to
		// UsageFragment, so every page type must implement it.
		this.usage.startTimer();
		if(this.fragments == null || this.fragments.size() == 0){
			return ;
		}
		
		UsageFragment usageFragment = (UsageFragment)this.fragments.get(vpCategories.getCurrentItem());
		usageFragment.startUsage();
	}
	@Override
	public void stopUsage() {
		this.usage.stopTimer();
		if(this.fragments != null){
			for(int i = 0 ;i < this.fragments.size() ; i++){
				UsageFragment usageFragment = (UsageFragment)this.fragments.get(i);
				usageFragment.stopUsage();
			}
		}
	}
	
	private void updateUsages(int position){
		// Afterwards only the page at the given position has its timer started; every other page
		// is stopped.
		for(int i = 0 ;i < this.fragments.size() ; i++){
			UsageFragment usageFragment = (UsageFragment)this.fragments.get(i);
			if(i == position){
				usageFragment.startUsage();
			}else{
				usageFragment.stopUsage();
			}
		}
		
	}
}
