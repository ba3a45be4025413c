/*
 * Mutable integer point with value equality on x and y and a matching hash, so it works as a map
 * key.
 */
package com.garvoza.base.core;

import com.garvoza.base.bean.KeepNotProguard;

@KeepNotProguard
public class C_Point {
    public int x;
    public int y;

    @Override
    public int hashCode() {
        // Folds x then y by 31; for example (2,3) gives (0*31+2)*31+3 = 65.
        int hashCode = 0;
        hashCode = hashCode * 31 + x;
        hashCode = hashCode * 31 + y;
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || C_Point.class != o.getClass()) return false;
        C_Point that = (C_Point) o;
        if (x != that.x) return false;
        if (y != that.y) return false;
        return true;
    }
}
