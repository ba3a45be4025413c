package io.dcloud.common.util;

import android.content.Context;

import com.nostra13.dcloudimageloader.core.ImageLoader;

/**
 * Stand-in for the hybrid-app runtime's ImageLoaderUtil (the runtime is a whole engine and is not rebuilt):
 * sets up the image loader on the app's context.
 */
public class ImageLoaderUtil {
    public static void initImageLoader(Context context) {
        ImageLoader.getInstance().init(context);
    }

    public static void initImageLoaderL(Context context) {
        ImageLoader.getInstance().init(context);
    }
}
