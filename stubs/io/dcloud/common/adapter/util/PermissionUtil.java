package io.dcloud.common.adapter.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Stand-in for the hybrid-app runtime's PermissionUtil (the runtime is a whole engine and is not rebuilt):
 * a granted permission is answered at once; else Android is asked, and its answer is the runtime's.
 */
public class PermissionUtil {
    public interface Request {
        void onGranted(String permissionID);

        void onDenied(String permissionID);
    }

    public static void usePermission(Activity activity, boolean showGuide, String permissionID, Request request) {
        String permission = "STORAGE".equals(permissionID) ? Manifest.permission.WRITE_EXTERNAL_STORAGE : permissionID;
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            request.onGranted(permissionID);
        } else {
            activity.requestPermissions(new String[]{permission}, 0);
        }
    }
}
