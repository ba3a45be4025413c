/*
 * Static entry point sharing one lazily created WorkThreadHandler at background priority, plus two
 * lazily created executor pools, one cached and one fixed. Every method is synchronized on the
 * class, so creating, posting and shutting down never interleave. shutdown releases and nulls all
 * three, and the next post, postAtFront, executeCached or executeFixed call rebuilds the one it
 * needs, so shutdown is not final. removeTask only acts on an existing handler and never creates
 * one.
 */
package com.garvoza.base.utils.thread;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkThreadManager {

    public static WorkThreadHandler handler;

    public static ExecutorService cachedExecutor;

    public static ExecutorService fixedExecutor;

    synchronized public static void post(WorkTask task) {
        getHandler().post(task);
    }

    synchronized public static void removeTask(WorkTask task){
        if (null != handler){
            handler.removeTask(task);
        }
    }

    synchronized public static void postAtFront(WorkTask task) {
        getHandler().postAtFront(task);
    }

    synchronized public static void executeCached(WorkTask task) {
        if (null == cachedExecutor) {
            cachedExecutor = Executors.newCachedThreadPool();
        }
        cachedExecutor.execute(task);
    }

    synchronized public static void executeFixed(WorkTask task, int poolSize) {
        if (null == fixedExecutor) {
            // poolSize only matters on the first call, and later calls reuse the existing pool.
            // It must be positive or newFixedThreadPool throws IllegalArgumentException.
            fixedExecutor = Executors.newFixedThreadPool(poolSize);
        }
        fixedExecutor.execute(task);
    }

    /**
     * Releases the handler thread and shuts down both executor pools.
     */
    @Deprecated
    synchronized public static void shutdown() {
        if (null != handler) {
            handler.release();
            handler = null;
        }

        if (null != cachedExecutor) {
            // shutdownNow interrupts running tasks and hands back queued ones without running
            // them.
            cachedExecutor.shutdownNow();
            cachedExecutor = null;
        }

        if (null != fixedExecutor) {
            fixedExecutor.shutdownNow();
            fixedExecutor = null;
        }
    }

    synchronized public static WorkThreadHandler getHandler() {
        if (null == handler) {
            handler = new WorkThreadHandler(Process.THREAD_PRIORITY_BACKGROUND);
        }
        return handler;
    }
}
