/*
 * Plain holder pairing a video's title with its image URL.
 */
package com.evvonia.ijugou.entity;

public class VideoItem {
	public String title;
	public String imgUrl;
	
	public VideoItem() {
		return;
	}
	
	public VideoItem(String title, String imgUrl) {
		this.title = title;
		this.imgUrl = imgUrl;
	}
}
