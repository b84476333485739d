/*
 * Thread factory for executors that names each thread from a shared atomic counter, so names stay
 * unique even when newThread runs on several threads at once.
 */
package com.quavatro.ingkee.base.utils.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named prefix + a running number (from 1), with the given priority and daemon flag.
 */
public class InkeThreadFactory implements ThreadFactory {
    /**
     * Starts at 0; incrementAndGet makes the first name prefix + 1, so with prefix "io-" the
     * threads are "io-1", "io-2" and so on.
     */
    private final AtomicInteger count = new AtomicInteger();
    private final String prefix;
    private final int priority;
    private final boolean daemon;

    public InkeThreadFactory(String prefix, int priority, boolean daemon) {
        this.prefix = prefix;
        this.priority = priority;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
        // Thread.setPriority throws IllegalArgumentException for values outside 1..10, so an
        // invalid priority fails here.
        thread.setPriority(priority);
        thread.setDaemon(daemon);
        return thread;
    }
}
