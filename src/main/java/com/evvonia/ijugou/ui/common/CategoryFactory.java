/*
 * Maps fixed category keys to localized display titles, using a Context that must first be stored
 * through setContext. The key constants are grouped by screen: home tabs, star filters, video
 * tabs, product categories and favorite categories. getTitle compares a key against them in order
 * and loads the matching string resource. The Context is held in a static field, so one setting
 * serves every caller until it is replaced.
 */
package com.evvonia.ijugou.ui.common;

import android.content.Context;

import com.evvonia.ijugou.R;

public class CategoryFactory {
	/**
	 * Shared by all calls to getTitle; while it is null, getTitle returns an empty string for
	 * every key.
	 */
	public static Context context = null;

	public static final String HOME_CATEGORY_LATEST = "Latest";
	public static final String HOME_CATEGORY_VIDEO = "Video";
	public static final String HOME_CATEGORY_STAR = "Star";

	public static final String CATEGORY_CATEGORY_CLOTHING = "Clothing";
	public static final String CATEGORY_CATEGORY_BAG = "Bag";
	public static final String CATEGORY_CATEGORY_HOME = "Home";
	public static final String CATEGORY_CATEGORY_TRAVEL = "Travel";
	public static final String CATEGORY_CATEGORY_BEAUTY = "Beauty";
	
	public static final String STAR_CATEGORY_ALL = "All";
	public static final String STAR_CATEGORY_MALE = "Male";
	public static final String STAR_CATEGORY_FEMALE = "Female";
	
	public static final String VIDEO_CATEGORY_KOREAN = "Korean";
	public static final String VIDEO_CATEGORY_VARIETY = "Variety";
	public static final String VIDEO_CATEGORY_CHINESE = "Chinese";
	public static final String VIDEO_CATEGORY_AMERICAN = "American";
	
	/**
	 * These share their values with the CATEGORY_CATEGORY_ constants, so getTitle resolves a
	 * favorite key through the product-category branches; for example, "Bag" gives
	 * category_name_bag.
	 */
	public static final String FAVORITE_CATEGORY_CLOTHING = "Clothing";
	public static final String FAVORITE_CATEGORY_BAG = "Bag";
	public static final String FAVORITE_CATEGORY_HOME = "Home";
	public static final String FAVORITE_CATEGORY_TRAVEL = "Travel";
	public static final String FAVORITE_CATEGORY_BEAUTY = "Beauty";
	
	public static void setContext(Context context){
		CategoryFactory.context = context;
	}
	/**
	 * Returns the empty string when no Context is set or when the key matches no branch; keys are
	 * compared with case-sensitive equals, so "bag" gives "" and a null key throws
	 * NullPointerException.
	 */
	public static String getTitle(String category){
		String title = "";
		
		if(context == null){
			return title;
		}
		
		//Home category
		if(category.equals(HOME_CATEGORY_LATEST)){
			title = context.getString(R.string.home_category_latest);
		}else if(category.equals(HOME_CATEGORY_VIDEO)){
			title = context.getString(R.string.home_category_video);
		}else if(category.equals(HOME_CATEGORY_STAR)){
			title = context.getString(R.string.home_category_star);
		}//Star Category
		else if(category.equals(STAR_CATEGORY_ALL)){
			title = context.getString(R.string.home_star_all);
		}else if(category.equals(STAR_CATEGORY_MALE)){
			title = context.getString(R.string.home_star_male);
		}else if(category.equals(STAR_CATEGORY_FEMALE)){
			title = context.getString(R.string.home_star_female);
		}//Video category
		else if(category.equals(VIDEO_CATEGORY_KOREAN)){
			title = context.getString(R.string.home_video_korean);
		}else if(category.equals(VIDEO_CATEGORY_VARIETY)){
			title = context.getString(R.string.home_video_variety);
		}else if(category.equals(VIDEO_CATEGORY_CHINESE)){
			title = context.getString(R.string.home_video_chinese);
		}else if(category.equals(VIDEO_CATEGORY_AMERICAN)){
			title = context.getString(R.string.home_video_american);
		}//Category Category
		else if(category.equals(CATEGORY_CATEGORY_CLOTHING)){
			title = context.getString(R.string.category_name_cloth);
		}else if(category.equals(CATEGORY_CATEGORY_BAG)){
			title = context.getString(R.string.category_name_bag);
		}else if(category.equals(CATEGORY_CATEGORY_HOME)){
			title = context.getString(R.string.category_name_homeware);
		}else if(category.equals(CATEGORY_CATEGORY_TRAVEL)){
			title = context.getString(R.string.category_name_travel);
		}else if(category.equals(CATEGORY_CATEGORY_BEAUTY)){
			title = context.getString(R.string.category_name_cosmetic);
		}
		
		return title;
	}
}
