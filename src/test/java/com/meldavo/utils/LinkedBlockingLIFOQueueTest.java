/*
 * Checks that a ThreadPoolExecutor over LinkedBlockingLIFOQueue runs waiting tasks newest first
 * while its single core thread is busy.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LinkedBlockingLIFOQueueTest {

    @Test
    public void poolRunsTheNewestWaitingRequestFirst() throws Exception {
        // Same pool as ImageService: one core thread over the LIFO queue.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 6, 100, TimeUnit.MILLISECONDS, new LinkedBlockingLIFOQueue<Runnable>());
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        // This task holds the core thread on the latch, so the next three tasks are offered to the
        // queue; because the queue takes them, no extra threads, up to the maximum of 6, are
        // started.
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        for (final String name : new String[]{"first", "second", "third"}) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    order.add(name);
                }
            });
        }
        // Releasing the latch frees the thread, which then takes from the queue third, second,
        // first; shutdown still lets the queued tasks run, and awaitTermination waits up to 5 s
        // for them.
        release.countDown();
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("third", "second", "first"), order);
    }
}
