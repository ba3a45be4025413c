/*
 * Checks the threading and ordering of BaseAlgorithmProcess through a subclass that logs each hook
 * together with the thread it ran on. By default, start, each frame's processing and stop run on
 * the worker handler's thread, while prepareFrame and the callback run on main. With
 * multi-threading off, everything runs on the caller's thread. The second test holds the worker
 * with a blocking task to show how a queued stop cuts short the reports of a start or frame ahead
 * of it.
 */
package com.garvoza.base.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BaseAlgorithmProcessTest {
    /**
     * Copy-on-write because the worker and main threads both append while the test reads.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /** records where each step runs */
    class Process extends BaseAlgorithmProcess<ICallback<FrameInfo>, FrameInfo> {
        Process() {
            super(RuntimeEnvironment.getApplication());
        }

        String thread() {
            return isMainThread() ? "main" : "worker";
        }

        public void onInit(Object[] args) {
            events.add("init " + args[0]);
        }

        public void onStart() {
            events.add("onStart " + thread());
        }

        public void onStop() {
            events.add("onStop " + thread());
        }

        public boolean acceptFrame(FrameInfo frameInfo) {
            // A frame with a detection area set is refused before it takes an index.
            return frameInfo.detectionArea == null;
        }

        public void prepareFrame(FrameInfo frameInfo) {
            events.add("prepare " + frameInfo.index + " " + thread());
        }

        public boolean processFrame(int tick, FrameInfo frameInfo) {
            events.add("process " + tick + " " + thread());
            return true;
        }
    }

    final ICallback<FrameInfo> callback = new ICallback<FrameInfo>() {
        public void onStarted() {
            events.add("started");
        }

        public void onStopped() {
            events.add("stopped");
        }

        public void onFrame(FrameInfo frameInfo) {
            events.add("frame " + frameInfo.index);
        }
    };

    /**
     * Idles the main looper every 5 ms for at most 3000 rounds, about 15 seconds plus idle time,
     * then asserts the condition.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startFramesAndStopRunOnTheWorkerAndReportOnMain() throws Exception {
        Process process = new Process();
        process.init("x");
        assertFalse(process.updateFrame(new FrameInfo()));
        assertTrue(process.start(callback));
        assertFalse(process.start(callback));
        await(process::isStarted);
        FrameInfo frame = new FrameInfo();
        assertTrue(process.updateFrame(frame));
        // An accepted frame gets its start time stamped.
        assertNotEquals(0, frame.timeStart);
        // a second frame while the first is in flight is dropped: refused, and takes no index
        assertFalse(process.updateFrame(new FrameInfo()));
        await(() -> !process.isProcessing());
        FrameInfo refused = new FrameInfo();
        refused.detectionArea = new android.graphics.Rect();
        assertFalse(process.updateFrame(refused));
        assertTrue(process.updateFrame(new FrameInfo()));
        await(() -> !process.isProcessing());
        process.stop();
        await(() -> process.stopped);
        assertEquals(List.of("init x", "onStart worker", "started", "process 0 worker", "prepare 0 main", "frame 0",
                "process 1 worker", "prepare 1 main", "frame 1", "onStop worker", "stopped"), events);
        // Stopping resets the frame index, so the synchronous run numbers its frame from 0 again.
        assertEquals(0, process.getFrameIndex());
        events.clear();
        // synchronous path: everything on the caller's thread
        process.setAllowMultiThread(false);
        assertTrue(process.start(callback));
        assertTrue(process.updateFrame(new FrameInfo()));
        // In synchronous mode, release logs onStop and stopped before it returns.
        process.release();
        assertEquals(List.of("onStart main", "started", "process 0 main", "prepare 0 main", "frame 0", "onStop main", "stopped"), events);
        // the released instance leaves no worker thread behind
        await(() -> !process.workHandler.getLooper().getThread().isAlive());
    }

    @Test
    public void stopWhileStartOrFrameIsQueuedReportsNothingAfterItAndReleaseStopsOnce() throws Exception {
        Process process = new Process();
        CompletableFuture<Void> hold = new CompletableFuture<>();
        // the worker is held, so the start is still queued when stop comes
        process.workHandler.post(hold::join);
        assertTrue(process.start(callback));
        // The stop is queued behind the held start: onStart and onStop still run on the worker,
        // but neither started nor stopped reaches the callback.
        process.stop();
        hold.complete(null);
        await(() -> process.stopped);
        assertFalse(process.isStarted());
        assertEquals(List.of("onStart worker", "onStop worker"), events);
        events.clear();
        assertTrue(process.start(callback));
        await(process::isStarted);
        CompletableFuture<Void> holdFrame = new CompletableFuture<>();
        process.workHandler.post(holdFrame::join);
        // This frame is queued behind holdFrame; the stop that follows lets it be processed but
        // suppresses its prepare and frame reports.
        assertTrue(process.updateFrame(new FrameInfo()));
        process.stop();
        holdFrame.complete(null);
        // onStop has run on the worker; its finish on main has not yet when release comes
        CompletableFuture<Void> stopRan = new CompletableFuture<>();
        // The worker runs tasks in order, so this one completes only after onStop has run.
        process.workHandler.post(() -> stopRan.complete(null));
        stopRan.get(5, TimeUnit.SECONDS);
        // Release after the pending stop leaves a single onStop and a single stopped in the log.
        process.release();
        await(() -> process.stopped);
        assertEquals(List.of("onStart worker", "started", "process 0 worker", "onStop worker", "stopped"), events);
    }
}
