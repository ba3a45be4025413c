/*
 * Wraps a native image through its address in nativeObj. The constructors ask native code to
 * create or clone an image, and the accessors read width, height, format and a copy of the bytes
 * through that address. finalize releases it. The static block loads the native library before any
 * native call. createBitmap converts the image to RGB and passes the bytes to ImageHelper.
 */
package com.garvoza.base.core;

import android.graphics.Bitmap;

import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.facetrack.ImageHelper;

/**
 * 保存在native内存中的图像: 灰度(每像素1字节)、rgb(3字节)或yuv420sp(NV21, width*height*3/2字节)
 */
@KeepNotProguard
public class C_Mat {
    static {
        // This must run before the first n_* call, or the native methods cannot be resolved.
        Loader.loadLibrary();
    }

    /** native对象地址, {@link Imgproc}的native方法以此操作图像 */
    public long nativeObj;

    public C_Mat() {
        // Creates an empty 0 by 0 grey image with no pixel data.
        nativeObj = n_create(0, 0, C_Code.format_gray, null);
    }

    public C_Mat(int width, int height, int format, byte[] bytes) {
        nativeObj = n_create(width, height, format, bytes);
        // An address of 0 means native creation failed. Throwing here means every C_Mat built
        // through this constructor holds a live handle.
        if (nativeObj == 0) {
            throw new IllegalArgumentException("wrong image: " + width + "x" + height + " format=" + format);
        }
    }

    /**
     * Wraps a handle returned by n_clone. The new object owns that handle and releases it in its
     * own finalize.
     */
    private C_Mat(long nativeObj) {
        this.nativeObj = nativeObj;
    }

    public long getNativeObjAddr() {
        return nativeObj;
    }

    public int width() {
        return n_width(nativeObj);
    }

    public int height() {
        return n_height(nativeObj);
    }

    public int format() {
        return n_format(nativeObj);
    }

    /** 最右一列的坐标(含) */
    public int right() {
        // For an image 640 wide this is 639.
        return width() - 1;
    }

    /** 最下一行的坐标(含) */
    public int bottom() {
        return height() - 1;
    }

    /** 像素数据的副本, 按当前格式排列 */
    public byte[] getBytes() {
        return n_get_bytes(nativeObj);
    }

    @Override
    public C_Mat clone() {
        // Wraps the handle returned by n_clone in a new C_Mat that is released separately from
        // this one.
        return new C_Mat(n_clone(nativeObj));
    }

    /** 生成 ARGB_8888 位图 */
    public Bitmap createBitmap() {
        // A non-RGB image is cloned first, so the conversion runs on the copy and this image keeps
        // its format. An image that is already RGB is used directly. If the conversion fails, the
        // result is null.
        C_Mat rgb = format() == C_Code.format_rgb ? this : clone();
        if (!Imgproc.convertToRgb(rgb)) {
            return null;
        }
        return ImageHelper.rgb2Bitmap(rgb.getBytes(), rgb.width(), rgb.height());
    }

    @Override
    protected void finalize() throws Throwable {
        // The zero check skips a handle that is already 0. Zeroing it after release stops it from
        // being released a second time.
        if (nativeObj != 0) {
            n_release(nativeObj);
            nativeObj = 0;
        }
        super.finalize();
    }

    @Override
    public String toString() {
        return "C_Mat{" + width() + "x" + height() + ", format=" + format() + "}";
    }

    private static native long n_create(int width, int height, int format, byte[] bytes);

    private static native long n_clone(long native_obj);

    private static native int n_width(long native_obj);

    private static native int n_height(long native_obj);

    private static native int n_format(long native_obj);

    private static native byte[] n_get_bytes(long native_obj);

    private static native void n_release(long native_obj);
}
