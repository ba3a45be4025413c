/*
 * Carries one frame through BaseAlgorithmProcess. updateFrame fills timeStart if it is unset and
 * stamps index, the worker thread processes bufferSrc, and the main thread sets timeEnd and
 * timespanAll before the callback receives the frame. All fields are public and mutable, and the
 * same object is read by the worker and main threads while the frame is in flight.
 */
package com.garvoza.base.algorithm;

import android.graphics.Rect;

import com.garvoza.base.bean.KeepNotProguard;

/**
 * 送入单帧的信息
 */
@KeepNotProguard
public class FrameInfo<T extends BufferBean> {
    /** 数据index, 详见{@link #setIndex(int)}  */
    public int index = 0;

    /** 单帧开始时间 */
    public long timeStart = 0;
    /** 单帧结束时间 */
    public long timeEnd = 0;
    /** 总耗时 */
    public long timespanAll = 0;

    /** 子类构建预处理生成的数据buffer */
    public T bufferSrc;

    /**
     * 检测区域
     */
    public Rect detectionArea = null;

    /**
     * 算法数据序号,用来区别数据时序顺序,同时满足"单帧原则"——
     * 即: 和{@link BaseAlgorithmProcess#updateFrame(FrameInfo)}的调用相对应,
     * {@link BaseAlgorithmProcess#processFrame(int, FrameInfo)}只会在内部处理完上一帧结束之后,才进行下一帧操作
     */
    public void setIndex(int index) {
        // updateFrame calls this with its running counter. finishStop resets that counter to 0, so
        // indexes restart after each stop.
        this.index = index;
    }

    public long getTimespanAll() {
        // This is timeEnd minus timeStart, e.g. 1040 - 1000 = 40. It stays 0 for a frame that is
        // never delivered.
        return timespanAll;
    }

    public T getBufferSrc() {
        return bufferSrc;
    }

    /**
     * 设置帧数据buffer
     */
    public void setBufferSrc(T bufferSrc) {
        this.bufferSrc = bufferSrc;
    }

    public long getTimeStart() {
        return timeStart;
    }

    /** 设置初始时间 */
    public void setTimeStart(long timeStart) {
        // A value above 0 set before updateFrame is kept; 0 or less is replaced with
        // TimeUtils.currentTime().
        this.timeStart = timeStart;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public Rect getDetectionArea() {
        return detectionArea;
    }

    public void setDetectionArea(Rect rect) {
        detectionArea = rect;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("FaceFrameInfo\n");
        sb.append("index=").append(index).append("\n");
        sb.append("timespanStart=").append(timeStart).append("\n");
        sb.append("timeEnd=").append(timeEnd).append("\n");
        sb.append("timespanAll=").append(timespanAll).append("\n");
        sb.append("bufferSrc=").append(bufferSrc).append("\n");
        sb.append("detectionArea=").append(detectionArea).append("\n");

        return sb.toString();
    }

}
