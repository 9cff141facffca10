/*
 * Mutable record for one scene, with public fields that callers read and write directly. Four
 * constructors build it in steps: each sets the sid and five text fields, and the later ones add
 * the favorite and share counters, then the favorite flag, and finally the ratio.
 */
package com.evvonia.ijugou.entity;

import android.graphics.Bitmap;

public class SceneItem {

	public String title;
	public String description;
	public String imgUrl;
	public String shoppingUrl;
	public String classification;
	public long favoriteCount;
	public long shareCount;
	public boolean isFavorite;
	/**
	 * Only the ten-argument constructor sets ratio; every other constructor leaves it at 0.0.
	 */
	public double ratio;
	/**
	 * Image, season and episode are never set by a constructor and stay null or 0 until they are
	 * assigned.
	 */
	public Bitmap image;
	public String sid;
	public int season;
	public int episode;

	public SceneItem() {
		
	}
	
	/**
	 * Counters start at zero and isFavorite starts false, the same values the empty constructor
	 * leaves by default.
	 */
	public SceneItem(String sid, String title, String description, String imgUrl,
			String shoppingUrl, String classification) {
		this.sid = sid;
		this.title = title;
		this.description = description;
		this.imgUrl = imgUrl;
		this.shoppingUrl = shoppingUrl;
		this.classification = classification;
		this.favoriteCount = 0;
		this.shareCount = 0;
		this.isFavorite = false;
	}

	/**
	 * Takes the counters from the caller but still starts with isFavorite false.
	 */
	public SceneItem(String sid, String title, String description, String imgUrl,
			String shoppingUrl, String classification, long favoriteCount,
			long shareCount) {
		this.sid = sid;
		this.title = title;
		this.description = description;
		this.imgUrl = imgUrl;
		this.shoppingUrl = shoppingUrl;
		this.classification = classification;
		this.favoriteCount = favoriteCount;
		this.shareCount = shareCount;
		this.isFavorite = false;
	}

	public SceneItem(String sid, String title, String description, String imgUrl,
			String shoppingUrl, String classification, long favoriteCount,
			long shareCount, boolean isFavorite) {
		this.sid = sid;
		this.title = title;
		this.description = description;
		this.imgUrl = imgUrl;
		this.shoppingUrl = shoppingUrl;
		this.classification = classification;
		this.favoriteCount = favoriteCount;
		this.shareCount = shareCount;
		this.isFavorite = isFavorite;
	}
	
	public SceneItem(String sid, String title, String description, String imgUrl,
			String shoppingUrl, String classification, long favoriteCount,
			long shareCount, boolean isFavorite, double ratio) {
		this.sid = sid;
		this.title = title;
		this.description = description;
		this.imgUrl = imgUrl;
		this.shoppingUrl = shoppingUrl;
		this.classification = classification;
		this.favoriteCount = favoriteCount;
		this.shareCount = shareCount;
		this.isFavorite = isFavorite;
		this.ratio = ratio;
	}

}
