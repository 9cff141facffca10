/*
 * Mutable record for one product, with public fields that callers read and write directly. Its
 * three constructors fill the same six text fields and differ only in how they set the favorite
 * and share counters and the favorite flag.
 */
package com.evvonia.ijugou.entity;

import android.graphics.Bitmap;

import org.json.JSONArray;

public class ProductItem {

	public String pid;
	public String title;
	public String description;
	public String shoppingUrl;
	public String imgUrl;
	public String classification;
	public String shopMap;
	public long favoriteCount;
	public long shareCount;
	public boolean isFavorite;
	/**
	 * Decoded image held in memory; no constructor sets it.
	 */
	public Bitmap image;
	/**
	 * Price, source, ratio, shops and sid, like shopMap, are left at null or zero by every
	 * constructor and must be assigned directly.
	 */
	public String price;
	public String from;
	public double ratio;
	public JSONArray shops;
	public String sid;

	public ProductItem() {
	}

	/**
	 * Counters start at zero and isFavorite starts false.
	 */
	public ProductItem(String pid, String title, String description, String imgUrl,
			String shoppingUrl, String classification) {
		this.pid = pid;
		this.title = title;
		this.description = description;
		this.imgUrl = imgUrl;
		this.shoppingUrl = shoppingUrl;
		this.classification = classification;
		this.favoriteCount = 0;
		this.shareCount = 0;
		this.isFavorite = false;
	}

	public ProductItem(String pid, String title, String description, String imgUrl,
			String shoppingUrl, String classification, long favoriteCount,
			long shareCount) {
		this.pid = pid;
		this.title = title;
		this.description = description;
		this.imgUrl = imgUrl;
		this.shoppingUrl = shoppingUrl;
		this.classification = classification;
		this.favoriteCount = favoriteCount;
		this.shareCount = shareCount;
		this.isFavorite = false;
	}

	public ProductItem(String pid, String title, String description, String imgUrl,
			String shoppingUrl, String classification, long favoriteCount,
			long shareCount, boolean isFavorite) {
		this.pid = pid;
		this.title = title;
		this.description = description;
		this.imgUrl = imgUrl;
		this.shoppingUrl = shoppingUrl;
		this.classification = classification;
		this.favoriteCount = favoriteCount;
		this.shareCount = shareCount;
		this.isFavorite = isFavorite;
	}

}
