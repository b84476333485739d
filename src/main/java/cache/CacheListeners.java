/*
 * Wraps a CacheRemovalListener so that each removal notification is handed to an Executor instead
 * of running on the thread that removed the entry.
 */
package cache;

import com.google.common.annotations.GwtIncompatible;
import com.google.common.base.Preconditions;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.Executor;

/**
 * 缓存元素监听器
 */
@GwtIncompatible
public final class CacheListeners {

    /**
     * 将移除监听器包装为在线程池中异步执行的监听器
     * @param listener 移除监听器，必须为非空
     * @param executor 执行监听器回调的线程池，必须为非空
     */
    public static <K, V> CacheRemovalListener<K, V> asyncListener(
            final CacheRemovalListener<K, V> listener,
            final Executor executor) {
        // Null arguments fail here with NullPointerException rather than later, during a removal.
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(executor);

        return new CacheRemovalListener<K, V>() {
            @Override
            public void onRemoval(final RemovalNotification<K, V> notification) {
                // onRemoval returns once the task is handed to the executor. The wrapped listener
                // runs whenever the executor schedules it.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRemoval(notification);
                    }
                });
            }
        };
    }
}
