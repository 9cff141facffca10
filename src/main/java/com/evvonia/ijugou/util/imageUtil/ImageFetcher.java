package com.evvonia.ijugou.util.imageUtil;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Loads images from URLs into ImageViews at a given size; the loading and the
 * caching are done by universal-image-loader
 */
public class ImageFetcher {

    private Context context;
    private ImageSize imageSize;

    /**
     * @param context
     * @param imageWidth size to load images at, px
     * @param imageHeight
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        this.context = context.getApplicationContext();
        setImageSize(imageWidth, imageHeight);
    }

    /**
     * Sets up the cache, unless the image loader runs already (with the app's settings)
     *
     * @param fragmentManager
     * @param cacheParams
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .memoryCacheSizePercentage(Math.round(cacheParams.memCacheSizePercent * 100))
                    .diskCache(new UnlimitedDiskCache(cacheParams.diskCacheDir))
                    .build();
            ImageLoader.getInstance().init(config);
        }
    }

    public void loadImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, imageSize);
    }

    public void setImageSize(int width, int height) {
        imageSize = new ImageSize(width, height);
    }

    public void clearCache() {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    /**
     * Stops the loading; the caches stay open for the rest of the app
     */
    public void closeCache() {
        ImageLoader.getInstance().stop();
    }

    public void setPauseWork(boolean pauseWork) {
        if (pauseWork) {
            ImageLoader.getInstance().pause();
        } else {
            ImageLoader.getInstance().resume();
        }
    }
}
