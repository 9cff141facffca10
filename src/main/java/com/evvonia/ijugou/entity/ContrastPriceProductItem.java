/*
 * Public, mutable record of one price offer holding its price, links, source and ratio.
 */
package com.evvonia.ijugou.entity;

public class ContrastPriceProductItem {
	public String sid;
	public String price;
	public String shoppingUrl;
	public String imgUrl;
	public String from;
	public double ratio;
	
	public ContrastPriceProductItem() {}
	
	/**
	 * Sets every field except sid, which stays null until it is assigned directly.
	 */
	public ContrastPriceProductItem(final String price, final String shoppingUrl, final String imgUrl,
			final String from, double ratio) {
		this.price = price;
		this.shoppingUrl = shoppingUrl;
		this.imgUrl = imgUrl;
		this.from = from;
		this.ratio = ratio;
	}

}
