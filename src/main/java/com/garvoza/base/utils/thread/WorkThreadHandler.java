/*
 * Runs WorkTask instances one at a time on a single background HandlerThread started in the
 * constructor, whose Looper backs the Handler that every post method forwards to. release drops
 * pending callbacks, quits the looper and nulls both fields; after that, every post method and
 * removeTask silently does nothing.
 */
package com.garvoza.base.utils.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class WorkThreadHandler {
    public static final String THREAD_NAME = "WorkThreadHandler";

    public HandlerThread thread;

    public Handler handler;

    public WorkThreadHandler(int threadPriority) {
        thread = new HandlerThread(THREAD_NAME, threadPriority);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so start must come
        // before it.
        handler = new Handler(thread.getLooper());
    }

    public boolean isReleased() {
        return thread == null || handler == null;
    }

    public void release() {
        if (null != thread) {
            // Passing null removes every pending callback and message, so queued tasks are dropped
            // before the looper quits.
            handler.removeCallbacksAndMessages(null);
            Looper looper = thread.getLooper();
            if (null != looper) {
                looper.quit();
            }
        }
        thread = null;
        handler = null;
    }

    /**
     * 语义类似{@link android.os.Handler}
     */
    public void post(WorkTask task) {
        if (null != handler) {
            handler.post(task);
        }
    }

    public void postDelayed(WorkTask task, long delayMillis) {
        if (null != handler) {
            handler.postDelayed(task, delayMillis);
        }
    }

    public void postAtTime(WorkTask task, long uptimeMillis) {
        if (null != handler) {
            handler.postAtTime(task, uptimeMillis);
        }
    }

    public void postAtFront(WorkTask task) {
        if (null != handler) {
            handler.postAtFrontOfQueue(task);
        }
    }

    public void removeTask(WorkTask workTask){
        if (null != handler){
            // Only tasks still waiting in the queue are removed; a task already running finishes.
            handler.removeCallbacks(workTask);
        }
    }
}
