/*
 * Groups a list of face status objects with a list of image buffers. The capacity constructor
 * sizes both lists alike, getClone copies both into new lists, and size() counts only the status
 * list. The no-argument constructor leaves both lists null, and getClone, size and toString all
 * check for null before reading a list.
 */
package com.garvoza.facetrack.facescaner;

import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.base.image.ImageBufferBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脸状态与图像数据集合
 */
@KeepNotProguard
public class LivingDataBean {

    public List<StatusBean> listStatusBean;
    public List<ImageBufferBean> listImageBufferBean;

    public LivingDataBean() {
    }

    public LivingDataBean(int capacity) {
        listStatusBean = new ArrayList<>(capacity);
        listImageBufferBean = new ArrayList<>(capacity);
    }

    /**
     * A shallow copy: the new lists hold the same element references. A null or empty source list
     * gives null in the copy rather than an empty list.
     */
    public LivingDataBean getClone() {
        LivingDataBean newInstance = new LivingDataBean();
        if (listStatusBean == null || listStatusBean.isEmpty()) {
            newInstance.listStatusBean = null;
        } else {
            newInstance.listStatusBean = new ArrayList<>(listStatusBean.size());
            newInstance.listStatusBean.addAll(listStatusBean);
        }
        if (listImageBufferBean == null || listImageBufferBean.isEmpty()) {
            newInstance.listImageBufferBean = null;
        } else {
            newInstance.listImageBufferBean = new ArrayList<>(listImageBufferBean.size());
            newInstance.listImageBufferBean.addAll(listImageBufferBean);
        }
        return newInstance;
    }

    /**
     * Only the status list is counted, so an image list of another length does not change the
     * result.
     */
    public int size() {
        return listStatusBean == null ? 0 : listStatusBean.size();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LivingDataBean:");
        builder.append("\nlistStatusBean:");
        builder.append(listStatusBean == null ? 0 : listStatusBean.size());
        builder.append("\nlistImageBufferBean:");
        builder.append(listImageBufferBean == null ? 0 : listImageBufferBean.size());
        return builder.toString();
    }
}
