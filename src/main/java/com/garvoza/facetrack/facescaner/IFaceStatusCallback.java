/*
 * Main-thread receiver of FaceFrameInfo results that adds two hooks to the ICallback contract: one
 * called every frame and one called when the status changes.
 */
package com.garvoza.facetrack.facescaner;

import androidx.annotation.MainThread;

import com.garvoza.base.algorithm.ICallback;

@MainThread
public interface IFaceStatusCallback extends ICallback<FaceFrameInfo> {

    /**
     * 扫描结果,每一帧均更新UI，注意刷新频率造成的卡顿，必要时可以通过handler等延迟
     */
    void onFaceStatusUpdated(FaceFrameInfo frameInfo);

    /**
     * 人脸状态变化,只在人脸实时校验状态或者活体检测状态变化时更新，用来给用户显示提示语
     */
    void onFaceStatusChanged(FaceFrameInfo frameInfo);
}
