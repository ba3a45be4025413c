package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the hybrid-app runtime's AndroidResources (the runtime is a whole engine and is not rebuilt):
 * keeps the application context and reads the manifest's meta-data.
 */
public class AndroidResources {
    public static Context mApplicationContext;

    public static void initAndroidResources(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    public static String getMetaValue(String key) {
        try {
            ApplicationInfo info = mApplicationContext.getPackageManager().getApplicationInfo(
                    mApplicationContext.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
