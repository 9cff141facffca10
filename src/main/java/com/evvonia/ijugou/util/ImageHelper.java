/*
 * One shared wrapper around an ImageFetcher that loads remote images into views through a memory
 * and disk cache in a "thumbs" directory. setActivity must run before any other method, because
 * each one calls through mImageFetcher, which is null until then. Each setActivity call replaces
 * the fetcher with a new one bound to the given activity and its fragment manager.
 */
package com.evvonia.ijugou.util;

import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.util.imageUtil.ImageCache;
import com.evvonia.ijugou.util.imageUtil.ImageFetcher;

/**
 * 图片缓冲帮助类
 */
public class ImageHelper {

	private static final String IMAGE_CACHE_DIR = "thumbs";

	// singleton
	private static ImageHelper imageHelper = new ImageHelper();

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public static ImageHelper getInstance() {
		return imageHelper;
	}

	private ImageFetcher mImageFetcher;

	/**
	 * 私有构造函数
	 */
	private ImageHelper() {
	}

	/**
	 * 根据Activity构造，并设置使用该helper的Activity
	 * 
	 * @param activity
	 */
	public void setActivity(FragmentActivity activity) {
		// Cache settings are tied to this activity and the "thumbs" directory; the memory share is
		// set before the cache is attached below.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity,
				IMAGE_CACHE_DIR); // 初始化缓存参数

		// 设置MaxCache是内存的百分比，这里是25%
		cacheParams.setMemCacheSizePercent(0.25f);
		// Default request size is 320 dp square on a pad and 240 dp otherwise, converted with the
		// current density. For example, 240 dp at density 2 is 480 px.
		if (Setting.getInstance().isPad())
			mImageFetcher = new ImageFetcher(activity, DensityHelper.dp2px(320),
					DensityHelper.dp2px(320));
		else
			mImageFetcher = new ImageFetcher(activity,
					DensityHelper.dp2px(240), DensityHelper.dp2px(240));
		mImageFetcher.addImageCache(activity.getSupportFragmentManager(),
				cacheParams);
	}

	/**
	 * 按url加载图片
	 * 
	 * @param url
	 * @param imageView
	 */
	public void loadImage(String url, ImageView imageView) {
		mImageFetcher.loadImage(url, imageView);
	}

	/**
	 * 设置加载图片大小，参数为ImageView大小，用dp表示
	 * 
	 * @param width
	 * @param height
	 */
	public void setImageSize(int width, int height) {
		// Callers pass the view size in dp. For example, 100×50 dp at density 1.5 becomes 150×75
		// px.
		mImageFetcher.setImageSize(DensityHelper.dp2px(width),
				DensityHelper.dp2px(height));
	}

	/**
	 * 清空缓存
	 */
	public void clearCache() {
		mImageFetcher.clearCache();
	}

	/**
	 * 关闭缓存
	 */
	public void closeCache() {
		mImageFetcher.closeCache();
	}

	/**
	 * 缓存加载暂停
	 * 
	 * @param isPause
	 */
	public void setPauseWork(boolean isPause) {
		mImageFetcher.setPauseWork(isPause);
	}
}
