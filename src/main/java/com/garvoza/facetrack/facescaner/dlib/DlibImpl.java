/*
 * Adds nothing to GarvoZaImpl; it only passes the context to the parent constructor.
 */
package com.garvoza.facetrack.facescaner.dlib;

import android.content.Context;

import com.garvoza.facetrack.facescaner.garvoza.GarvoZaImpl;

/**
 * dlib方案的人脸检测: 与{@link GarvoZaImpl}使用同一native引擎(68点特征点及3D姿态)
 */
public class DlibImpl extends GarvoZaImpl {

    public DlibImpl(Context context) {
        super(context);
    }
}
