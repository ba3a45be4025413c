package io.dcloud.common.util;

import android.app.Activity;

import io.dcloud.common.DHInterface.IApp;

/**
 * Stand-in for the hybrid-app runtime's AppPermissionUtil (the runtime is a whole engine and is not rebuilt).
 * Pinned shortcuts need no permission on the platform this stand-in uses (ShortcutManager),
 * so no guide is shown: the answer is 0, never 1 ("guide shown").
 */
public class AppPermissionUtil {
    public static int checkNoShortcutPermionGuide(Activity activity, String appName, boolean fromSettings, IApp app,
                                                  String appId, Object callback, boolean showToast) {
        return 0;
    }
}
