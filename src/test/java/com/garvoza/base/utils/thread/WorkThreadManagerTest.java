/*
 * Checks that WorkThreadManager.post and executeCached run tasks away from the caller, that a
 * cancelled task skips doWork but still finishes, and that reset keeps a task's message code. Each
 * local Task records its name, the current thread's name and its message's what in a shared
 * thread-safe list. Wrapper tasks call run() on the real tasks and then count down a latch, so the
 * latch waits for all three wrappers even though only two entries are recorded.
 */
package com.garvoza.base.utils.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkThreadManagerTest {

    @Test
    public void tasksRunOffTheCallerCancelledOnesSkipWorkAndAllRecycle() throws Exception {
        List<String> done = new CopyOnWriteArrayList<>();
        // One count for each wrapper: two posted and one cached.
        CountDownLatch latch = new CountDownLatch(3);
        class Task extends WorkTask {
            final String name;

            Task(String name) {
                // The 5 passed here is what the message's what reads, both in the recorded string
                // and after reset.
                super(5);
                this.name = name;
            }

            public void doWork() {
                done.add(name + "@" + Thread.currentThread().getName() + ":" + getMessage().what);
            }
        }
        Task cancelled = new Task("cancelled");
        // Cancelling before run() means the wrapper's call to run() does not reach doWork.
        cancelled.cancel();
        Task posted = new Task("posted");
        Task cached = new Task("cached");
        for (Task task : new Task[]{cancelled, posted}) {
            WorkThreadManager.post(new WorkTask() {
                public void doWork() {
                    task.run();
                    latch.countDown();
                }
            });
        }
        WorkThreadManager.executeCached(new WorkTask() {
            public void doWork() {
                cached.run();
                latch.countDown();
            }
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // The posted task ran on the thread named WorkThreadHandler.THREAD_NAME and saw what = 5.
        assertTrue(done.contains("posted@" + WorkThreadHandler.THREAD_NAME + ":5"));
        // Only posted and cached recorded entries; the cancelled task added nothing.
        assertEquals(2, done.size());
        // A cancelled task still counts as finished once run() returns.
        assertTrue(cancelled.isFinished() && posted.isFinished() && cached.isFinished());
        posted.reset();
        // After reset the message code is still the 5 given at construction.
        assertEquals(5, posted.getMessage().what);
    }
}
