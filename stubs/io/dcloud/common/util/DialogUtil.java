package io.dcloud.common.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the hybrid-app runtime's DialogUtil (the runtime is a whole engine and is not rebuilt):
 * a plain alert dialog builder in the device's default theme.
 */
public class DialogUtil {
    public static AlertDialog.Builder initDialogTheme(Activity activity) {
        return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }
}
