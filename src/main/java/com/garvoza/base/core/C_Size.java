/*
 * Mutable width and height pair with value equality and a matching hash.
 */
package com.garvoza.base.core;

import com.garvoza.base.bean.KeepNotProguard;

@KeepNotProguard
public class C_Size {
    public int width;
    public int height;

    @Override
    public int hashCode() {
        // Same 31-fold as C_Point; for example a 640x480 size hashes to 640*31+480 = 20320.
        int hashCode = 0;
        hashCode = hashCode * 31 + width;
        hashCode = hashCode * 31 + height;
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || C_Size.class != o.getClass()) return false;
        C_Size that = (C_Size) o;
        if (width != that.width) return false;
        if (height != that.height) return false;
        return true;
    }
}
