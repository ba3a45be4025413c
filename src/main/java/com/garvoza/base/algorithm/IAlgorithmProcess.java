package com.garvoza.base.algorithm;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

/**
 * 通用算法框架
 * <p>
 * 各个算法基类在此抽象统一接口,以便让上层在更换算法时,无需改变调用方式
 * <p>
 * 由于执行线程在中途会被停止,故在回调方法中,需要加入{@link #isStarted()}判断
 *
 */
@MainThread
public interface IAlgorithmProcess<T extends ICallback, M extends FrameInfo> {

    /**
     * 模块参数的初始化方法
     *
     * @param args 参数可以用 {@link Object} 传递
     */
    @WorkerThread
    void init(Object... args);

    /**
     * 算法启动开始计算
     *
     * @param callBack 接口回调
     * @return 是否启动成功
     */
    boolean start(T callBack);

    /**
     * 送入帧,进行分析检测
     *
     * @param frameInfo 帧信息
     * @return 是否接收成功
     */
    @AnyThread
    boolean updateFrame(M frameInfo);

    /** 释放算法内部构建的相关资源 */
    void release();

    /** @return 算法模块是否真实启动完毕 */
    @AnyThread
    boolean isStarted();

    /**
     * 结束算法,此时{@link #isStarted()} 会变为<code>false</code>
     * 由于回调执行在主线程,所以在回调中最好以此作为真正结束的标志
     */
    void stop();

    /**
     * 设置是否允许多线程进行算法处理
     *
     * @param allowMultiThread true为是
     */
    void setAllowMultiThread(boolean allowMultiThread);

}
