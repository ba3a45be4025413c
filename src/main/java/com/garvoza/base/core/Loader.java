/*
 * Loads the native libraries once per process, then initializes the native side with the current
 * log level.
 */
package com.garvoza.base.core;

import android.os.Build;

import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.base.utils.LogUtils;

@KeepNotProguard
public class Loader {
    public static boolean inited;

    /**
     * inited is set before loading and cleared again when the load fails, so the next call retries.
     */
    public static synchronized boolean loadLibrary() {
        if (inited) return true;
        inited = true;
        LogUtils.obtain().i("loadLibrary...");
        try {
            // Below API 18 the dependency libraries are loaded first, in this order, before
            // bitmap.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                System.loadLibrary("c++_shared");
                System.loadLibrary("tbb");
                System.loadLibrary("opencv_world");
            }
            System.loadLibrary("bitmap");
            LogUtils.obtain().i("loadLibrary success");
            // Native init runs only after bitmap has loaded, and it is passed the Java-side log
            // level.
            n_init(LogUtils.getLogLevel());
            return true;
        } catch (UnsatisfiedLinkError e) {
            LogUtils.obtain().e("loadLibrary fail");
            LogUtils.obtain().error(e);
            inited = false;
            return false;
        }
    }

    public native static int n_init(int log_level);
}
