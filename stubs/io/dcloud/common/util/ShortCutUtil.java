package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.IApp;

/**
 * Stand-in for the hybrid-app runtime's ShortCutUtil (the runtime is a whole engine and is not rebuilt):
 * desktop shortcuts of web apps, pinned through the platform's ShortcutManager (Android 8 and later).
 */
public class ShortCutUtil {
    /** the activity that the shortcuts of the runtime's SDK mode start; set by the runtime in that mode */
    public static String activityNameSDK = null;

    public static boolean hasShortcut(Context context, String name) {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if (TextUtils.equals(name, info.getShortLabel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pins a shortcut that starts the app in its activity. The runtime's icon and three options are not used here.
     * @return 0 when the launcher was asked to pin it, -1 when it can't pin shortcuts
     */
    public static int createShortcutGuide(IApp app, String iconPath, Bitmap icon, boolean option1, boolean option2,
                                          boolean option3) {
        Activity activity = app.getActivity();
        if (Build.VERSION.SDK_INT < 26) {
            return -1;
        }
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        if (!manager.isRequestPinShortcutSupported()) {
            return -1;
        }
        Intent intent = new Intent(activity, activity.getClass()).setAction(Intent.ACTION_VIEW)
                .putExtra("appid", app.obtainAppId());
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, app.obtainAppId())
                .setShortLabel(app.obtainAppName()).setIntent(intent);
        return manager.requestPinShortcut(builder.build(), null) ? 0 : -1;
    }
}
