/*
 * Integer codes handed to the native image routines in Imgproc: flip directions, rotation steps,
 * conversion targets and pixel formats. The annotations keep source retention only, so they mark
 * intent without any runtime check, and each group counts from zero, so values overlap between
 * groups.
 */
package com.garvoza.base.core;

import com.garvoza.base.bean.KeepNotProguard;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@KeepNotProguard
public class C_Code {
    @Retention(RetentionPolicy.SOURCE)
    public @interface FlipCode {
    }

    public static final int flip_h = 0;
    public static final int flip_v = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface RotateCode {
    }

    public static final int rotate_s_90 = 0;
    public static final int rotate_s_180 = 1;
    public static final int rotate_s_270 = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConvertCode {
    }

    /**
     * Numbered exactly like the format codes below, which is what lets swapFormat accept these
     * values too.
     */
    public static final int convert_2_gray = 0;
    public static final int convert_2_rgb = 1;
    public static final int convert_2_yuv420sp = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface FormatCode {
    }

    public static final int format_gray = 0;
    public static final int format_rgb = 1;
    public static final int format_yuv420sp = 2;
}
