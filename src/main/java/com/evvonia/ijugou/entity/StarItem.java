/*
 * Plain holder for a star's name, image URL and banner image URL, all public and mutable.
 */
package com.evvonia.ijugou.entity;

public class StarItem {
	public String name;
	public String imgUrl;
	public String bannerImgUrl;

	public StarItem() {
	}

	public StarItem(String name, String imgUrl, String bannerImgUrl) {
		this.name = name;
		this.imgUrl = imgUrl;
		this.bannerImgUrl = bannerImgUrl;
	}

}
