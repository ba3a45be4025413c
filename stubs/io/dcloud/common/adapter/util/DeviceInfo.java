package io.dcloud.common.adapter.util;

import android.content.Context;

/**
 * Stand-in for the hybrid-app runtime's DeviceInfo (the runtime is a whole engine and is not rebuilt):
 * the runtime's file root, under the app's own files folder.
 */
public class DeviceInfo {
    public static String sBaseFsRootPath = "";

    public static void initPath(Context context) {
        sBaseFsRootPath = context.getFilesDir().getAbsolutePath() + "/";
    }
}
