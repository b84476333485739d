/*
 * Runs only the latest of a burst of tasks: each schedule call cancels a pending run that is not
 * yet done, then schedules the new runnable after the fixed delay. Both mutating methods lock the
 * instance, which guards pendingFuture.
 */
package backoff;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import androidx.annotation.GuardedBy;

import app.util.NetUtil;

public class Debouncer {
  public final ScheduledExecutorService executor;
  public final int delay;
  public final TimeUnit timeUnit;

  @GuardedBy("this")
  public ScheduledFuture pendingFuture;

  public Debouncer(ScheduledExecutorService executor, int delay, TimeUnit timeUnit) {
    this.executor = executor;
    this.delay = delay;
    this.timeUnit = timeUnit;
  }

  public synchronized void schedule(Runnable runnable) {
    // Null means nothing was scheduled yet, and a finished future needs no cancelling.
    boolean doneOrNull = pendingFuture == null || pendingFuture.isDone();
    if (!doneOrNull) {
      NetUtil.cancelFuture(pendingFuture);
    }
    pendingFuture = executor.schedule(runnable, delay, timeUnit);
  }

  public long delayMillis() {
    return timeUnit.toMillis(delay);
  }

  public synchronized void cancel() {
    NetUtil.cancelFuture(pendingFuture);
  }
}
