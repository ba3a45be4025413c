/*
 * Gates CameraActivity.showCamera behind the camera and storage permissions. It calls showCamera
 * at once when all are held and otherwise requests them under code 0; the result handler calls
 * showCamera only when they were granted.
 */
package com.garvoza.facescanner.demo;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

public final class CameraActivityPermissionsDispatcher {
    public static final int REQUEST_SHOWCAMERA = 0;

    public static final String[] PERMISSION_SHOWCAMERA = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public static void showCameraWithPermissionCheck(CameraActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
            target.showCamera();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
        }
    }

    public static void onRequestPermissionsResult(CameraActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWCAMERA:
                // A denial or an empty grant array leaves showCamera uncalled, so mFragment stays
                // null.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showCamera();
                }
                break;
            default:
                break;
        }
    }
}
