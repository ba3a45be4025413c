/*
 * Copies the four edges of an android.graphics.Rect into public ints and back again. Width is
 * right minus left and height is bottom minus top, so a rect from 10 to 30 is 20 wide.
 */
package com.garvoza.base.core;

import android.graphics.Rect;

import com.garvoza.base.bean.KeepNotProguard;

/**
 * 矩形区域, 与{@link Rect}相同: right和bottom不含在内
 */
@KeepNotProguard
public class C_Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public C_Rect(Rect rect) {
        left = rect.left;
        top = rect.top;
        right = rect.right;
        bottom = rect.bottom;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public void toRect(Rect rect) {
        rect.set(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return "C_Rect(" + left + ", " + top + " - " + right + ", " + bottom + ")";
    }
}
