package com.evvonia.ijugou.util.imageUtil;

import android.content.Context;

import java.io.File;

/**
 * The image cache: memory and disk caches are universal-image-loader's;
 * this holds what ImageHelper asks of them
 */
public class ImageCache {

    /**
     * Parameters of the cache
     */
    public static class ImageCacheParams {

        File diskCacheDir;
        float memCacheSizePercent = 0.1f;

        /**
         * @param context
         * @param diskCacheDirectoryName folder of the disk cache, in the app's cache folder
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * @param percent part of the app's memory for the memory cache (0.01 to 0.8)
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }
}
