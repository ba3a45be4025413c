package com.garvoza.base.core;

import com.garvoza.base.bean.KeepNotProguard;

@KeepNotProguard
public class C_PointF {
    public float x;
    public float y;

    @Override
    public int hashCode() {
        int hashCode = 0;
        // floatToIntBits maps every NaN to one bit pattern before folding.
        hashCode = hashCode * 31 + Float.floatToIntBits(x);
        hashCode = hashCode * 31 + Float.floatToIntBits(y);
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || C_PointF.class != o.getClass()) return false;
        C_PointF that = (C_PointF) o;
        // A NaN coordinate fails this test, so such a point only equals itself.
        if (!(Math.abs(x - that.x) < 1E-7)) return false;
        if (!(Math.abs(y - that.y) < 1E-7)) return false;
        return true;
    }
}
