/*
 * Chooses a camera preview or picture size from the supported list as the one closest to a given
 * resolution. If the list is null, it falls back to the current size.
 */
package com.garvoza.facetrack.ui;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * 相机尺寸选择：在相机支持的尺寸中取与屏幕（横向）最接近的一个
 */
public final class CameraConfigurationUtils {

    private CameraConfigurationUtils() {
    }

    public static Point getBestPreviewSize(Camera.Parameters parameters, Point screenResolution) {
        return closestSize(parameters.getSupportedPreviewSizes(), parameters.getPreviewSize(), screenResolution);
    }

    public static Point getAcceptablePictureSize(Camera.Parameters parameters, Point screenResolution) {
        return closestSize(parameters.getSupportedPictureSizes(), parameters.getPictureSize(), screenResolution);
    }

    /**
     * 宽高差之和最小者；没有可选列表时使用当前尺寸
     */
    private static Point closestSize(List<Camera.Size> sizes, Camera.Size current, Point screen) {
        Camera.Size best = current;
        if (sizes != null) {
            int bestDiff = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                // Distance is the sum of the width gap and the height gap. For a 1920x1080 screen,
                // 1280x720 scores 1000 and 1920x1088 scores 8, so the latter wins. Strict < keeps
                // the first of equally close sizes.
                int diff = Math.abs(size.width - screen.x) + Math.abs(size.height - screen.y);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        return new Point(best.width, best.height);
    }
}
