package io.dcloud.common.constant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the hybrid-app runtime's DataInterface (the runtime is a whole engine and is not rebuilt):
 * the addresses and query data of the stream-app service, on the address StringConst gives.
 */
public class DataInterface {
    public static String getIconImageUrl(String appId, String width) {
        return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "icon?appid=" + Uri.encode(appId) + "&w=" + width;
    }

    public static String getStreamappFrom(Intent intent) {
        String from = intent == null ? null : intent.getStringExtra("__from__");
        return from == null ? "" : from;
    }

    public static String getUrlBaseData(Context context, String appId, String launchType, String from) {
        return "appid=" + Uri.encode(appId) + "&lt=" + Uri.encode(launchType) + "&from=" + Uri.encode(from)
                + "&pn=" + context.getPackageName();
    }
}
