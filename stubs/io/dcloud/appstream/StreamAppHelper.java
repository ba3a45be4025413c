package io.dcloud.appstream;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.AbsoluteConst;

/**
 * Stand-in for the hybrid-app runtime's StreamAppHelper (the runtime is a whole engine and is not rebuilt):
 * an app is installed while its folder under the runtime's apps root exists.
 */
public class StreamAppHelper {
    public static void log(String msg) {
        Log.i("StreamAppHelper", msg);
    }

    public static File getAppDir(String appid) {
        return new File(DeviceInfo.sBaseFsRootPath + AbsoluteConst.STREAMAPP_KEY_ROOTPATH + appid);
    }

    public static boolean isAppInstalled(String appid) {
        return !TextUtils.isEmpty(appid) && getAppDir(appid).isDirectory();
    }

    /** the app id of a data URI such as streamapp://start?appid=X */
    public static String getAppIdFromData(Intent intent) {
        Uri data = intent.getData();
        return data != null && data.isHierarchical() ? data.getQueryParameter("appid") : null;
    }

    public static String getAppIdFromUri(Intent intent) {
        return getAppIdFromData(intent);
    }

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
