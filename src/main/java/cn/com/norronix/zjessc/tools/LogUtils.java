/*
 * Wraps android.util.Log under one tag. Info and error logs print only when ZjEsscSDK has a config
 * with debug set, so anything logged before init is dropped. forcedPrint always writes a warning.
 */
package cn.com.norronix.zjessc.tools;

import android.util.Log;

import cn.com.norronix.zjessc.ZjEsscSDK;

/**
 * The SDK's log: quiet unless the config's debug is set, but for forcedPrint.
 */
public class LogUtils {

    public static final String TAG = "ZjEsscSDK";

    /**
     * Checks for a null config first, so logging before init does not throw.
     */
    public static boolean isDebug() {
        return ZjEsscSDK.getConfig() != null && ZjEsscSDK.getConfig().debug;
    }

    public static void i(String msg) {
        if (isDebug()) Log.i(TAG, msg + "");
    }

    public static void e(Throwable e) {
        if (isDebug()) Log.e(TAG, e + "", e);
    }

    public static void e(String tag, Throwable e) {
        if (isDebug()) Log.e(tag, e + "", e);
    }

    public static void forcedPrint(String msg) {
        Log.w(TAG, msg + "");
    }
}
