/*
 * Buffer wrapper that holds an image as a C_Mat. It can be built empty, from raw bytes with a size
 * and format, or around an existing mat.
 */
package com.garvoza.base.image;

import com.garvoza.base.algorithm.BufferBean;
import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.base.core.C_Mat;
import com.garvoza.base.utils.LogUtils;
import com.garvoza.base.utils.TimeUtils;

@KeepNotProguard
public class ImageBufferBean extends BufferBean {
    public C_Mat buffer;

    public ImageBufferBean() {
        this.buffer = new C_Mat();
    }

    public ImageBufferBean(int width, int height, int format, byte[] bytes) {
        long time = TimeUtils.currentTime();
        this.buffer = new C_Mat(width, height, format, bytes);
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().v("time create ImageBufferBean ", TimeUtils.elapsedTime(time));
        }
    }

    public ImageBufferBean(C_Mat mat) {
        // Keeps the caller's mat itself, so the bean and the caller refer to the same object.
        this.buffer = mat;
    }

    @Override
    public String toString() {
        return "BufferBean{" +
                "buffer " + (buffer == null ? "null" : buffer) +
                '}';
    }

    @Override
    public ImageBufferBean clone() {
        ImageBufferBean temp = new ImageBufferBean();
        // Relies on C_Mat.clone for the copy, so buffer must be non-null here, unlike toString,
        // which prints null.
        temp.buffer = buffer.clone();
        return temp;
    }
}
