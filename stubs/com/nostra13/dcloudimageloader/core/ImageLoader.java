package com.nostra13.dcloudimageloader.core;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the runtime's image loader (com.nostra13.dcloudimageloader, the runtime's own copy of an
 * image loading library): only its disc cache, the file where the image of an address is kept.
 * Nothing is fetched. init(Context) puts the cache in the app's cache folder.
 */
public class ImageLoader {
    private static ImageLoader sInstance;
    private final DiscCache mDiscCache = new DiscCache();

    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    public void init(Context context) {
        mDiscCache.mDir = new File(context.getCacheDir(), "images");
    }

    public DiscCache getDiscCache() {
        return mDiscCache;
    }

    public static class DiscCache {
        File mDir;

        /** the cache file of the image at the address */
        public File get(String imageUri) {
            return new File(mDir, String.valueOf(imageUri.hashCode()));
        }
    }
}
