package com.garvoza.base.algorithm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.garvoza.base.utils.LogUtils;
import com.garvoza.base.utils.TimeUtils;
import com.garvoza.base.utils.thread.WorkTask;
import com.garvoza.base.utils.thread.WorkThreadManager;

/**
 * 通用算法基类,为算法类定义简单的框架API结构
 * 主要工做在子线程,回调在主线程
 * <p>
 * 1,算法模块实例初始化时,发起init:初始化可能有耗时操作
 * 2,初始化完成后,执行start :要设置帧回调接口,本质是向算法类内部发起一个信号;算法类中会在子线程回调{@link #onStart()},然后完成状态切换,主线程执行回调
 * 3,然后执行帧送入:用来驱动算法类开始运行;上层会不停送进帧{@link FrameInfo};算法类每收到一帧,会在子线程执行{@link #processFrame(int, FrameInfo)}
 * 4,算法类工作时,上层会发出结束指令{@link #stop()};算法类在子线程收到信号后回调 {@link #onStop()},然后完成状态重置,主线程执行回调
 * 5,最后,算法模块可以释放自己持有的资源{@link #release()}
 *
 * <p>
 * 需要实现的方法:
 * <pre><code>
 * 初始化 {@link #onInit(Object[] params)}
 * 开始时 {@link #onStart()}
 * 执行对象 {@link #processFrame(int, FrameInfo)}
 * 结束时 {@link #onStop()}
 * </code></pre>
 * <p>
 * 类中使用{@link #init(Object... args)} {@link #onInit(Object[] params)}时,最底层直接通告给具体类型,
 * 基类方法没有约束类型,上层均使用{@link Object}表示
 *
 * @param <T> 回调的描述类型,例如一些回调方法
 * @param <M> 帧信息类型,{@link FrameInfo}的子类
 */
public abstract class BaseAlgorithmProcess<T extends ICallback, M extends FrameInfo> implements IAlgorithmProcess {
    public volatile Context context;

    /** 为保证和上游之间处理帧的次序性,送入帧序号需要保持 */
    public volatile int frameIndex = 0;
    /** 是否开启多线程 */
    public boolean allowMultiThread = true;
    /** 在{@link #start(ICallback)} 调用时, 不会立即执行,确保队列顺序,所以加个状态位标志, 调用{@link #start(ICallback)}时值为true, 启动完成或停止时为false */
    public volatile boolean starting = false;
    /**
     * 已全部启动结束, 
     * 在{@link #start(ICallback)} 调用时, 不会立即执行,确保队列顺序,所以加个状态位标志, 会在{@link #onStart()} 方法执行完毕后,在主线程置为true
     */
    public volatile boolean started = false;
    /** 运行停止, 在停止流程执行完毕后为true */
    public volatile boolean stopped = true;

    /** 回调执行在此handler,主线程的 */
    @SuppressLint("HandlerLeak")
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 工作线程,内部会有一个{@link HandlerThread} */
    public WorkHandler workHandler;

    /**{@link #start(ICallback)} 方法 执行时,内部会赋值保持,结束时{@link #stop()} 重置
     * 因为需要在主线程执行回调方法,所以需要一个临时字段保持
     */
    public T callback;

    /** 构造方法,要求设置 {@link android.content.Context} */
    public BaseAlgorithmProcess(Context context) {
        this.context = context;

        // Each instance owns one worker thread, and start, stop and frame messages run on it in
        // the order they were queued.
        HandlerThread handlerThread = new HandlerThread("runProcess");
        handlerThread.start();
        workHandler = new WorkHandler(this, handlerThread.getLooper());
    }

    @AnyThread
    public Context getContext() {
        return context;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    /** 获取日志tag */
    @AnyThread
    public String getTag() {
        return getClass().getSimpleName();
    }

    @Override
    public final void init(Object... args) {
        LogUtils.obtain().tag(getTag()).i("init...");
        if (LogUtils.enableLogI()) {
            if (args != null && args.length > 0) {
                StringBuilder sBuilder = new StringBuilder(50);
                int ii = 0;
                for (Object arg : args) {
                    sBuilder.append("[").append(ii++).append("]:").append(String.valueOf(arg)).append("\n");
                }
                LogUtils.obtain().tag(getTag()).i("initParams:\n", sBuilder.toString());
            } else {
                LogUtils.obtain().tag(getTag()).i("initParams null or empty");
            }
        }
        onInit(args);
    }

    /**
     * 子类实现,传递模块需的初始化参数
     * 注意无论是何参数,都传递过来,不做类型约束
     */
    @WorkerThread
    public abstract void onInit(Object[] args);

    @CallSuper
    @Override
    public void release() {
        LogUtils.obtain().tag(getTag()).i("release...");
        stop();
        // context is cleared at once, before a queued onStop may run on the worker, so onStop
        // should not rely on getContext().
        context = null;
        // The worker still runs the messages already queued, onStop included, and then ends.
        workHandler.getLooper().quitSafely();
    }

    @Override
    public final boolean isStarted() {
        return started;
    }

    @CallSuper
    @Override
    public boolean start(ICallback callback) {
        // Start is accepted only from the fully stopped state. A call while starting, running or
        // still stopping returns false.
        if (started || starting || !stopped) {
            LogUtils.obtain().format("start fail;isStarting=%s    isStarted=%s   isStoped=%s").i(starting, started, stopped);
            return false;
        }
        // started becomes true only in finishStart on main, so updateFrame refuses frames until
        // onStart has finished.
        starting = true;
        stopped = false;
        started = false;

        LogUtils.obtain().tag(getTag()).printStackTrace(false).i("start...");
        // With allowMultiThread false, onStart runs synchronously on this thread.
        workHandler.enqueueStart(callback);

        return true;
    }


    @CallSuper
    @Override
    public void stop() {
        // Stop is allowed while starting or started. While an earlier stop is still finishing
        // (none of the three flags set) it returns, so onStop runs once.
        if (stopped || (!starting && !started)) {
            return;
        }
        starting = false;
        started = false;
        LogUtils.obtain().tag(getTag()).i("stop...");
        // This drops pending finishStart and finishFrame posts; those posted later see starting
        // and started false and do nothing, so a stop during starting never reports onStarted and
        // in-flight frame results are not delivered.
        mainHandler.removeCallbacksAndMessages(null);
        // This is queued behind any pending start or frame message, so onStop runs after them on
        // the worker.
        workHandler.enqueueStop();
    }

    /** 子线程执行的方法,在真正开始之前需要的处理过程 */
    @WorkerThread
    public abstract void onStart();

    /** 开始工作阶段的回调 */
    public void onStarted() {
    }

    /** 停止工作阶段的回调 */
    public void onStopped() {
    }
    /**
     * 子线程执行的方法,执行完毕后整个算法模块变为{@link #stopped}状态,彻底停止
     * 注意内部算法是在worker线程上,可以做同步等待,确保完全释放 */
    @WorkerThread
    public abstract void onStop();

    @MainThread
    private void notifyStartResult(boolean result) {
        postStartEvent(this.callback, result);
    }

    @MainThread
    private final void postStartEvent(T callback, boolean result) {
        LogUtils.obtain().i("postStartedEvent ", result);
        if (result) {
            onStarted();
            if (callback != null) {
                callback.onStarted();
            }
        } else {
            onStopped();
            if (callback != null) {
                callback.onStopped();
            }
        }
    }

    @Override
    public final boolean updateFrame(FrameInfo frameInfo) {
        if (!started || stopped || frameInfo == null) {
            LogUtils.obtain().format("update fail;isStarted=%s   isStoped=%s   frameInfo%snull")
                    .i(started, stopped, frameInfo == null ? "==" : "!=");
            return false;
        }

        // A positive time set by the caller is kept; zero or less means unset and is stamped here.
        if (frameInfo.timeStart <= 0) {
            frameInfo.timeStart = TimeUtils.currentTime();
        }

        // The index is stamped before acceptFrame, so the index of a frame rejected or dropped
        // here is reused by the next frame.
        frameInfo.setIndex(this.frameIndex);

        if (!acceptFrame((M) frameInfo)) {
            return false;
        }
        //加入队列
        if (!workHandler.enqueueFrame(frameInfo)) {
            return false;
        }
        //顺序号+1
        frameIndex++;

        return true;

    }

    /** 子类实现, 是否接受当前入参 */
    @AnyThread
    public abstract boolean acceptFrame(@NonNull M frameInfo);

    /** 子类实现,在主线程对处理完成的帧做收尾处理,在回调之前调用 */
    @MainThread
    public abstract void prepareFrame(@NonNull M frameInfo);

    /** 子类实现,在子线程对当前帧信息进行实际工作,即数据的真实有效使用期在该方法内; */
    @WorkerThread
    public abstract boolean processFrame(int tick, @NonNull M frameInfo);

    @Override
    public void setAllowMultiThread(boolean allowMultiThread) {
        LogUtils.obtain().i("allowMutiThread ", allowMultiThread);
        this.allowMultiThread = allowMultiThread;
    }

    public boolean isProcessing() {
        return workHandler != null && workHandler.isBusy();
    }

    /** 向业务层传递工作结果,在主线程中调用回调,耗时一定要短 */
    @MainThread
    private final void deliverFrameOnMain(M frameInfo) {
        LogUtils.obtain().v("consumeFrame ...");
        prepareFrame(frameInfo);
        frameInfo.timeEnd = TimeUtils.currentTime();
        // Spans from timeStart to after prepareFrame, in the unit of TimeUtils.currentTime(); e.g.
        // 1000 to 1035 gives 35.
        frameInfo.timespanAll = frameInfo.timeEnd - frameInfo.timeStart;
        // finishFrame calls this only while started; the callback is null only if start() got none.
        if (getCallback() != null) {
            getCallback().onFrame(frameInfo);
            LogUtils.obtain().v("consumeFrame");
        }
    }

    /** 在{@link #start(ICallback)}时设置的回调,在主线程中传递 */
    public T getCallback() {
        return this.callback;
    }

    /** 将任务提交给{@link WorkThreadManager}执行 */
    @AnyThread
    public final void submitTask(WorkTask task) {
        WorkThreadManager.executeCached(task);
    }

    public final boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 线程通道, 以handler驱动消息, 通过绑定的算法实例持有<b>主线程handler</b>的引用
     */
    public static class WorkHandler extends Handler {
        public static final int MSG_STOP = 0;
        public static final int MSG_START = 1;
        public static final int MSG_FRAME = 2;

        /** 绑定的算法实例 */
        public BaseAlgorithmProcess process;

        /**
         * Set when a frame is queued and cleared only when its finishFrame has run on main, so at
         * most one frame is in flight.
         */
        public boolean busy = false;
        /** 记录处理成功的帧数 */
        public int tick = 0;

        public WorkHandler(@NonNull BaseAlgorithmProcess process, Looper looper) {
            super(looper);
            this.process = process;
        }

        /**
         * Called on main from finishStop. It discards frames still queued on the worker, and
         * clearing busy lets the next run accept frames.
         */
        public void reset() {
            LogUtils.obtain().i("WorkHandler  release");
            removeCallbacksAndMessages(null);
            busy = false;
            tick = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START: {
                    startProcess((ICallback) msg.obj);
                }
                break;
                case MSG_STOP: {
                    stopProcess();
                }
                break;
                case MSG_FRAME: {
                    runFrame((FrameInfo) msg.obj);
                }
                default:
                    break;
            }

        }

        private void startProcess(ICallback callback) {
            LogUtils.obtain().i("startProcess...");

            process.onStart();

            LogUtils.obtain().i("startProcess");

            // The callback reaches the instance only on main in finishStart, so getCallback()
            // returns null during onStart.
            Runnable endTask = () -> finishStart(callback);

            // Runs inline only in the synchronous path on main. Otherwise it is posted, so state
            // changes and callbacks always happen on main.
            if (process.isMainThread()) {
                endTask.run();
            } else {
                process.mainHandler.post(endTask);
            }

        }

        /**
         * start执行完成,在主线程切换状态并通知回调
         */
        private void finishStart(ICallback callback) {
            // stop() came after start: the stopped run is not reported as started.
            if (!process.starting) {
                return;
            }
            process.callback = callback;
            process.started = true;
            process.starting = false;
            LogUtils.obtain().i("started");

            process.notifyStartResult(true);
        }

        /**
         * 工作线程,处理结束流程
         */
        private void stopProcess() {
            LogUtils.obtain().i("onStop...");

            process.onStop();

            LogUtils.obtain().i("onStop");
            //最后在模块处理结束
            Runnable endTask = () -> finishStop();

            if (process.isMainThread()) {
                endTask.run();
            } else {
                process.mainHandler.post(endTask);
            }
        }

        /**
         * The callback is cleared before notifying but still gets onStopped through tempCall.
         * stopped is set last, so start() stays refused until every field, including frameIndex,
         * is reset.
         */
        private void finishStop() {
            process.starting = false;
            process.started = false;
            process.frameIndex = 0;
            ICallback tempCall = process.callback;
            process.callback = null;
            reset();
            //worker end
            process.stopped = true;
            LogUtils.obtain().i("stoped");
            process.postStartEvent(tempCall, false);
        }

        private void runFrame(FrameInfo frameInfo) {
            LogUtils.obtain().format("run ...  tick=%d   index=%d").v(tick, frameInfo.index);
            if (process.processFrame(tick, frameInfo)) {
                ++tick;
            }
            LogUtils.obtain().v("handle:", frameInfo);

            Runnable endTask = () -> finishFrame(frameInfo);

            if (process.isMainThread()) {
                endTask.run();
            } else {
                process.mainHandler.post(endTask);
            }
        }

        private void finishFrame(FrameInfo frameInfo) {
            // busy is cleared only after the callback returns, so the next frame is accepted only
            // then. A frame finished after stop() is not delivered.
            if (process.started) {
                process.deliverFrameOnMain(frameInfo);
            }
            busy = false;
        }

        public boolean enqueueFrame(FrameInfo frameInfo) {
            // Single-frame rule: a frame arriving while another is unfinished is discarded, not
            // queued, and false is returned.
            if (busy) {
                return false;
            }
            busy = true;
            if (this.process.allowMultiThread) {
                obtainMessage(MSG_FRAME, frameInfo).sendToTarget();
            } else {
                // Synchronous path: processFrame runs on the caller's thread.
                runFrame(frameInfo);
            }
            return true;
        }

        public void enqueueStart(ICallback callback) {
            if (this.process.allowMultiThread) {
                // A pending start is replaced rather than stacked.
                if (hasMessages(MSG_START)) {
                    removeMessages(MSG_START);
                }
                obtainMessage(MSG_START, callback).sendToTarget();
            } else {
                startProcess(callback);
            }
        }

        public void enqueueStop() {
            if (this.process.allowMultiThread) {
                if (hasMessages(MSG_STOP)) {
                    removeMessages(MSG_STOP);
                }
                obtainMessage(MSG_STOP).sendToTarget();
            } else {
                stopProcess();
            }
        }

        public boolean isBusy() {
            return busy;
        }
    }


}
