/*
 * Holds a face's id, box corners and a preallocated array of 68 landmark pairs, as returned by
 * getFaceInfoList.
 */
package com.garvoza.facetrack.facescaner.garvoza;

import com.garvoza.base.bean.KeepNotProguard;

/**
 * 人脸信息检测框
 */
@KeepNotProguard
public class NativeFaceInfo {

    public long id; //人脸序号
    public int left;
    public int top;
    public int right;
    public int bottom;
    public float[] landmark = new float[68 * 2];


}
