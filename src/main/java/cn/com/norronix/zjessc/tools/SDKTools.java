package cn.com.norronix.zjessc.tools;

import android.content.Context;

import cn.com.norronix.zjessc.ZjEsscSDK;

public class SDKTools {

    /**
     * Shows a message through the config's ToastLoader.
     */
    public static void alert(Context context, String msg) {
        ZjEsscSDK.getConfig().loader.alert(context, "提示", msg);
    }
}
