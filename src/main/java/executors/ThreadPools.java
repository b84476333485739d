/*
 * Builds monitored thread pools: two lazily created shared pools with default sizing, plus
 * factories for fixed-size and default pools. Every pool uses an unbounded LinkedBlockingQueue and
 * a 30-minute keep-alive.
 */
package executors;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.quavatro.ingkee.base.utils.concurrent.InkeThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    /**
     * The time to keep idle threads alive.
     */
    public static final long KEEP_ALIVE_MINUTES = 30;
    public static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    /**
     * For 4 processors: core size 4, maximum 4 * 2 + 1 = 9.
     */
    public static final int MAX_POOL_SIZE = CORE_POOL_SIZE * 2 + 1;

    /**
     * Shared default pool, made on first use.
     */
    public static final Supplier<MonitoredThreadPoolExecutor> EXECUTOR = Suppliers.memoize(
            () -> newDefaultPool(new InkeThreadFactory("InkeExecutor-", Thread.NORM_PRIORITY, true)));

    /**
     * Shared pool for background work such as service info, made on first use.
     */
    public static final Supplier<MonitoredThreadPoolExecutor> BACKGROUND = Suppliers.memoize(
            () -> newDefaultPool(new InkeThreadFactory("InkeBackground-", Thread.NORM_PRIORITY, true)));

    /**
     * Core and maximum are both dispatcherPoolSize; a size of 0 or less makes ThreadPoolExecutor
     * throw IllegalArgumentException.
     */
    public static MonitoredThreadPoolExecutor newFixedPool(final int dispatcherPoolSize,
                                                           ThreadFactory threadFactory) {
        return new MonitoredThreadPoolExecutor(dispatcherPoolSize,
                dispatcherPoolSize,
                KEEP_ALIVE_MINUTES,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(),
                threadFactory);
    }

    /**
     * Each call makes a new pool; the shared EXECUTOR and BACKGROUND suppliers reach it through
     * Suppliers.memoize, which runs it at most once per supplier, on first get().
     */
    public static MonitoredThreadPoolExecutor newDefaultPool(final ThreadFactory threadFactory) {
        return new MonitoredThreadPoolExecutor(CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE_MINUTES,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(),
                threadFactory);
    }
}
