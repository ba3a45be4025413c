/*
 * Carries one face status code and the list of faces found in a frame, as public fields and
 * through getters and setters. toString renders the status and, when faces exist, their count and
 * one indexed line per face.
 */
package com.garvoza.facetrack.facescaner;

import android.annotation.SuppressLint;

import com.garvoza.base.bean.KeepNotProguard;

import java.util.List;

/**
 * 人脸信息(位置、特征点)集合及人脸状态
 */
@KeepNotProguard
public class StatusBean {

    public int faceStatus;
    public List<FaceInfo> faceInfoList;

    public List<FaceInfo> getFaceInfoList() {
        return faceInfoList;
    }

    public void setFaceInfoList(List<FaceInfo> faceInfoList) {
        this.faceInfoList = faceInfoList;
    }

    public int getFaceStatus() {
        return faceStatus;
    }

    public void setFaceStatus(int faceStatus) {
        this.faceStatus = faceStatus;
    }


    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\nfaceInfoList:{\n");

        // A null list and an empty list both print as empty braces with no size line.
        if (faceInfoList != null && !faceInfoList.isEmpty()) {
            builder.append("size=").append(faceInfoList.size()).append("\n");
            int index = 0;
            for (FaceInfo faceInfo : faceInfoList) {
                builder.append(String.format("   face[%d]=%s\n", index++, faceInfo));
            }
        }
        builder.append("}\n");

        return "StatusBean{" +
                ", faceStatus=" + faceStatus +
                builder.toString() +
                '}';
    }
}
