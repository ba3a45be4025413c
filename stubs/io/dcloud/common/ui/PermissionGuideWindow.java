package io.dcloud.common.ui;

import android.app.Activity;

/**
 * Stand-in for the hybrid-app runtime's PermissionGuideWindow (the runtime is a whole engine and is not rebuilt):
 * the window that guides the user to a permission setting. This stand-in never shows it
 * (AppPermissionUtil finds no permission missing), so there is nothing to dismiss.
 */
public class PermissionGuideWindow {
    public static PermissionGuideWindow getInstance(Activity activity) {
        return new PermissionGuideWindow();
    }

    public void dismissWindow() {
    }
}
