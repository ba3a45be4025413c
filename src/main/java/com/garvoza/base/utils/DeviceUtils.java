/*
 * Answers questions about the device from the runtime and the context's configuration: the number
 * of CPU cores, the UI mode type, and whether the device is a TV, tablet-sized or in portrait.
 */
package com.garvoza.base.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * 设备信息
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static int getNumberOfCPUCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** {@link Configuration#UI_MODE_TYPE_NORMAL}等 */
    public static int getDeviceModeType(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // If there is no UiModeManager, the result is UI_MODE_TYPE_UNDEFINED, and isTV then
        // returns false.
        return uiModeManager == null ? Configuration.UI_MODE_TYPE_UNDEFINED : uiModeManager.getCurrentModeType();
    }

    public static boolean isTV(Context context) {
        return getDeviceModeType(context) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTabletDevice(Context context) {
        // Keeps only the size bits of screenLayout. LARGE and XLARGE count as tablets; SMALL and
        // NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
