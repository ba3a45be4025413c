/*
 * Static entry points that run in-place operations on a C_Mat through native calls keyed by its
 * native address: format change, rotate, flip, crop, block division and definition measurement.
 * swapFormat, rotate and flip reject a null mat, time the native call and log the elapsed time
 * when verbose logging is on. A native return of 1 is read as success. div combines these steps:
 * it may switch a YUV420SP mat to RGB, run the native step, then switch the mat back. The static
 * initializer loads the native libraries before any native method can run.
 */
package com.garvoza.base.core;

import com.garvoza.base.NativeBase;
import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.base.utils.LogUtils;
import com.garvoza.base.utils.TimeUtils;

public class Imgproc extends NativeBase {
    static {
        // Runs once when the class initializes; Loader returns at once if the libraries are
        // already loaded.
        Loader.loadLibrary();
    }


    public static boolean swapFormat(C_Mat mat, int formatCode) {
        if (mat == null) {
            throw new NullPointerException("mat is null");
        }
        int format_f = mat.format();
        int format_t;
        // Only the three format codes are accepted; any other value throws before a native call is
        // made.
        if (formatCode == C_Code.format_gray) {
            format_t = C_Code.format_gray;
        } else if (formatCode == C_Code.format_rgb) {
            format_t = C_Code.format_rgb;
        } else if (formatCode == C_Code.format_yuv420sp) {
            format_t = C_Code.format_yuv420sp;
        } else {
            throw new RuntimeException("未在设计中的值");
        }
        // Already in the target format: reports success with no native call and no log line.
        if (format_t == format_f) {
            return true;
        }
        long time = TimeUtils.currentTime();
        boolean success = n_swap_format(mat.getNativeObjAddr(), formatCode) == 1;
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().format("time swapFormat[%d to %d]=%s").v(format_f, format_t, TimeUtils.elapsedTime(time));
        }
        return success;
    }

    public static boolean convertToGray(C_Mat mat) {
        // convert_2_gray has the same value as format_gray (0), so swapFormat's check accepts it.
        return swapFormat(mat, C_Code.convert_2_gray);
    }

    public static boolean convertToRgb(C_Mat mat) {
        return swapFormat(mat, C_Code.convert_2_rgb);
    }

    public static boolean convertToYuv420sp(C_Mat mat) {
        return swapFormat(mat, C_Code.convert_2_yuv420sp);
    }

    public static boolean rotate(C_Mat mat, int rotateCode) {
        if (mat == null) {
            throw new NullPointerException("mat is null");
        }
        long time = TimeUtils.currentTime();
        // The rotate code is not validated on the Java side; it goes straight to native.
        boolean success = n_rotate(mat.getNativeObjAddr(), rotateCode) == 1;
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().format("time rotate_s[%d] %s").v(rotateCode, TimeUtils.elapsedTime(time));
        }
        return success;
    }

    public static boolean rotate90(C_Mat mat) {
        return rotate(mat, C_Code.rotate_s_90);
    }

    public static boolean rotate180(C_Mat mat) {
        return rotate(mat, C_Code.rotate_s_180);
    }

    public static boolean rotate270(C_Mat mat) {
        return rotate(mat, C_Code.rotate_s_270);
    }

    public static boolean rotate270Again(C_Mat mat) {
        return rotate(mat, C_Code.rotate_s_270);
    }

    public static boolean rotate90Again(C_Mat mat) {
        return rotate(mat, C_Code.rotate_s_90);
    }

    public static boolean flipHorizontal(C_Mat mat) {
        return flip(mat, C_Code.flip_h);
    }

    public static boolean flipVertical(C_Mat mat) {
        return flip(mat, C_Code.flip_v);
    }

    public static boolean cut(C_Mat mat, C_Rect rect) {
        // No null checks here; the rect supplies its left and top corner plus its width and
        // height.
        return n_cut(mat.getNativeObjAddr(), rect.left, rect.top, rect.width(), rect.height()) == 1;
    }

    public static boolean cutRect(C_Mat mat, C_Rect rect) {
        return cut(mat, rect);
    }

    public static boolean cut(C_Mat mat, int left, int top, int width, int height) {
        return n_cut(mat.getNativeObjAddr(), left, top, width, height) == 1;
    }

    public static boolean flip(C_Mat mat, int flipCode) {
        if (mat == null) {
            throw new NullPointerException("mat is null");
        }
        long time = TimeUtils.currentTime();
        boolean success = n_flip(mat.getNativeObjAddr(), flipCode) == 1;
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().format("time n_flip[%d] %s").v(flipCode, TimeUtils.elapsedTime(time));
        }
        return success;
    }

    // Not supported: only logs an error and reports failure.
    @Deprecated
    public static boolean resize(C_Mat mat, int width, int height) {
        LogUtils.obtain().e("暂不支持");
        return false;
    }

    public static boolean div(C_Mat mat, int row, int col) {
        int format_origin = mat.format();
        // YUV420SP input is converted to RGB before dividing, then converted back below; other
        // formats are divided as they are.
        if (format_origin == C_Code.format_yuv420sp) {
            convertToRgb(mat);
        }
        long time = TimeUtils.currentTime();
        int success = n_div(mat.getNativeObjAddr(), row, col);
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().format("time n_div[%d] %s").v(row, TimeUtils.elapsedTime(time));
        }

        // Restores the caller's format only if the conversion above changed it; the returned
        // result reflects n_div alone.
        if (format_origin != mat.format()) {
            swapFormat(mat, format_origin);
        }
        return success == 1;
    }

    public static float[] getDefinition(C_Mat yuvMat) {
        if (yuvMat == null) {
            return null;
        }
        // Uses the default index 255 over the whole image, with right and bottom inclusive; for
        // example a 640x480 mat gives 0,0,639,479.
        return getDefinition(yuvMat, 255, 0, 0, yuvMat.width() - 1, yuvMat.height() - 1);
    }

    public static float[]getDefinition(C_Mat yuvMat, int index) {
        if (yuvMat == null) {
            return null;
        }
        return getDefinition(yuvMat, index, 0, 0, yuvMat.width() - 1, yuvMat.height() - 1);
    }

    /**
     * Unlike the shorter overloads, this one does not check mat for null; index is passed to
     * native as its areas argument.
     */
    public static float[] getDefinition(C_Mat mat, int index, int destLeft, int destTop, int destRight, int destBottom) {
        LogUtils.obtain().format("getDefinitionByOpencv mat=%s\n destLeft=%d destTop=%d destRight=%d destBottom=%d").v(mat, destLeft, destTop, destRight, destBottom);
        return n_getDefinition(mat.getNativeObjAddr(), index, destLeft, destTop, destRight, destBottom);
    }

    /**
     * The int-returning natives signal success with 1, which is how the wrappers above read them.
     */
    @KeepNotProguard
    public static native int n_swap_format(long native_obj, int formatCode);

    @KeepNotProguard
    public static native int n_rotate(long native_obj, int rotate_code);

    @KeepNotProguard
    public static native int n_flip(long native_obj, int flip_code);

    @KeepNotProguard
    public static native int n_resize(long native_obj, int dst_width, int dst_height);

    @KeepNotProguard
    public static native int n_cut(long native_obj, int dst_left, int dst_top, int dst_width, int dst_height);

    @KeepNotProguard
    public static native int n_div(long native_obj, int row, int col);

    @KeepNotProguard
    public static native float[] n_getDefinition(long native_obj, int areas, int destLeft, int destTop, int destRight, int destBottom);
}
