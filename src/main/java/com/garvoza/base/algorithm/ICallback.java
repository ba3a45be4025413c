/*
 * Callback contract for one algorithm run: a start call, a stop call and one call for each
 * processed frame.
 */
package com.garvoza.base.algorithm;

import androidx.annotation.MainThread;

/**
 * 算法回调,均在主线程执行
 *
 * @param <M> 帧信息类型
 */
@MainThread
public interface ICallback<M extends FrameInfo> {

    void onStarted();

    void onStopped();

    /** 一帧处理完毕 */
    void onFrame(FrameInfo frameInfo);
}
