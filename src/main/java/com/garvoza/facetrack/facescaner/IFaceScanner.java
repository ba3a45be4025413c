package com.garvoza.facetrack.facescaner;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import com.garvoza.base.algorithm.IAlgorithmProcess;
import com.garvoza.base.image.ImageBufferBean;

/**
 * 活体检测器
 */
@MainThread
public interface IFaceScanner extends IAlgorithmProcess {

    /**
     * Annotated for the main thread. Only correctOrientation is marked to run on a worker thread.
     */
    void configure(int direction, boolean mirrorH, boolean mirrorV);

    @WorkerThread
    void correctOrientation(ImageBufferBean bufferSrc);

    /**
     * 释放内存，资源
     */
    void clearCachedFrames();

    int[] getImageFormats();
}
