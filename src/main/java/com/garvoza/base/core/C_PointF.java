/*
 * Mutable float point with value equality that stays consistent with its hash code.
 */
package com.garvoza.base.core;

import com.garvoza.base.bean.KeepNotProguard;

@KeepNotProguard
public class C_PointF {
    public float x;
    public float y;

    @Override
    public int hashCode() {
        int hashCode = 0;
        // Hashes the bit patterns, so 0.0 and -0.0 hash differently while every NaN hashes alike,
        // matching equals; for example (0,0) hashes to 0.
        hashCode = hashCode * 31 + Float.floatToIntBits(x);
        hashCode = hashCode * 31 + Float.floatToIntBits(y);
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || C_PointF.class != o.getClass()) return false;
        C_PointF that = (C_PointF) o;
        // Compared as hashCode folds them, so 0.0 and -0.0 differ and NaN equals NaN.
        if (Float.compare(x, that.x) != 0) return false;
        if (Float.compare(y, that.y) != 0) return false;
        return true;
    }
}
