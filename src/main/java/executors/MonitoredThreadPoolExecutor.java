/*
 * Extends the standard thread pool to report each task's start and finish to registered listeners.
 * The constructors only pass their arguments to ThreadPoolExecutor. On the worker thread, the pool
 * calls beforeExecute just before a task runs and afterExecute after it returns or throws, and
 * each hook forwards to every listener in registration order.
 */
package executors;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import androidx.annotation.NonNull;

/**
 * A {@link ThreadPoolExecutor} with a {@link TaskListener} to get callbacks for
 * {@link Runnable#run()} start and finish.
 */
public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor {
  /**
   * Copy-on-write, so the hooks iterate a snapshot: listeners can be added or removed from any
   * thread, even inside a callback, without disturbing a loop in progress.
   */
  public final List<TaskListener> listeners = new CopyOnWriteArrayList<>();

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
  }

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
  }

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                     RejectedExecutionHandler handler) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
  }

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                     ThreadFactory threadFactory, RejectedExecutionHandler handler) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
  }

  public void addListener(@NonNull TaskListener listener) {
    listeners.add(listener);
  }

  public void removeListener(@NonNull TaskListener listener) {
    listeners.remove(listener);
  }

  /**
   * throwable is non-null only when the task itself threw; tasks given to submit() are wrapped in
   * a FutureTask that catches their exception, so listeners then see null.
   */
  @Override public void afterExecute(Runnable runnable, Throwable throwable) {
    super.afterExecute(runnable, throwable);

    for (TaskListener listener : listeners) {
      listener.onTaskFinished(runnable, throwable);
    }
  }

  /**
   * If a listener throws here, the task is not run and later listeners are skipped.
   */
  @Override public void beforeExecute(Thread thread, Runnable runnable) {
    super.beforeExecute(thread, runnable);

    for (TaskListener listener : listeners) {
      listener.onTaskStarted(thread, runnable);
    }
  }

  public interface TaskListener {
    void onTaskStarted(Thread thread, Runnable runnable);

    void onTaskFinished(Runnable runnable, Throwable throwable);
  }
}
