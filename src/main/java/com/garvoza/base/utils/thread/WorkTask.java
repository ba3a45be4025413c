package com.garvoza.base.utils.thread;

import android.os.Bundle;
import android.os.Message;

/**
 * Task used to execute in {@link WorkThreadHandler}, which is an extension of {@link Runnable}.
 * <p>May be cancelled if it hasn't been run.
 * <p>Recycles itself after being executed.
 */
public abstract class WorkTask implements Runnable {


    /**task running state constants.*/
    public static final int STATE_PENDING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_FINISHED = 2;
    /**indicator of the task given to the {@link android.os.Message}*/
    public static final int DEFAULT_WHAT = 0;

    /**current task running state flag*/
    public volatile int state;
    /**indicating the task has been cancelled*/
    public volatile boolean cancelled;
    /**message carrying the task's what, args and data; recycled when the task finishes*/
    public Message message;

    /**indicator of the task given to the {@link android.os.Message}*/
    public int what;

    public WorkTask() {
        this(DEFAULT_WHAT);
    }

    public WorkTask(int what) {
        this.what = what;
        init(what);
    }

    private void init(int what) {
        state = STATE_PENDING;
        cancelled = false;
        message = Message.obtain();
        message.what = what;
    }

    //======================================================================
    //                    message getter setter
    //======================================================================
    public Message getMessage() {
        return message;
    }

    public void setArg1(int arg1) {
        message.arg1 = arg1;
    }

    public void setArg2(int arg2) {
        message.arg2 = arg2;
    }

    public void setObj(Object obj) {
        message.obj = obj;
    }

    public void setData(Bundle bundle) {
        message.setData(bundle);
    }

    /**
     * This only skips doWork if it is set before run checks it. The task stays queued and still
     * recycles when it runs.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void recycle() {
        // This guard makes recycle idempotent, so the Message returns to the pool at most once per
        // init.
        if (state != STATE_FINISHED) {
            state = STATE_FINISHED;
            if (null != message) {
                message.recycle();
                message = null;
            }
        }
    }

    public boolean isFinished() {
        return state == STATE_FINISHED;
    }

    public void markRunning() {
        state = STATE_RUNNING;
    }

    public boolean isRunning() {
        return state == STATE_RUNNING;
    }


    @Override
    public final void run() {
        // A cancelled task is still marked running here, so isRunning() is briefly true before
        // recycle().
        markRunning();
        if (!isCancelled()) {
            doWork();
        }
        // The task recycles whether or not doWork ran. After that, message is null, so the setters
        // and getMessage need reset() before the task is posted again.
        recycle();
    }

    public abstract void doWork();

    /**
     * Obtains a fresh Message with the same what and sets the state back to pending, so the task
     * can be submitted again.
     */
    public void reset(){
        init(what);
    }
}
