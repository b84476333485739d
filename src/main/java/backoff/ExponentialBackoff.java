package backoff;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import androidx.annotation.IntRange;
import androidx.annotation.FloatRange;
import androidx.annotation.GuardedBy;

import app.util.NetUtil;

/**
 * Grows the wait between attempts, e.g. 100 ms with multiplier 2 and max 1000 gives 100, 200, 400,
 * 800, 1000, 1000.
 */
public class ExponentialBackoff {
  public final int initialDelay;
  public final float multiplier;
  public final int maxDelay;

  /**
   * -1 marks "reset"; the next read restarts at initialDelay.
   */
  @GuardedBy("this") public int currentDelay = -1;
  @GuardedBy("this") public ScheduledFuture scheduledFuture;

  public volatile long lastAttemptTime;

  /** Create new backoff timer with initial delay, multiplier applied to subsequent delays and maximum delay. */
  public ExponentialBackoff(@IntRange(from = 1) int initialDelayMs, @FloatRange(from = 1) float multiplier, @IntRange(from = 1) int maxDelayMs) {
    this.initialDelay = initialDelayMs;
    this.multiplier = multiplier;
    this.maxDelay = maxDelayMs;
  }

  /** Increase the delay until the next run. */
  public synchronized void increaseDelay() {
    if (currentDelay <= 0) {
      currentDelay = initialDelay;
      return;
    }

    // The cast truncates, so a multiplier near 1 with a small delay can leave the delay unchanged.
    currentDelay = Math.min((int) (currentDelay * multiplier), maxDelay);
  }

  /** Get the delay until the next run. */
  public synchronized int nextDelay() {
    if (currentDelay <= 0) {
      currentDelay = initialDelay;
    }
    return currentDelay;
  }

  /** Reset the current delay and cancel the pending run. */
  public synchronized void reset() {
    currentDelay = -1;
    cancelPending();
  }

  /** Cancel the pending run. */
  public synchronized void cancelPending() {
    NetUtil.cancelFuture(scheduledFuture);
  }

  /** Run provided Runnable with backoff */
  public void runWithBackoff(ScheduledExecutorService executor, Runnable runnable) {
    long currTime = NetUtil.elapsedRealtime();
    long timeSinceLastAttemptMs = currTime - lastAttemptTime;
    long nextDelay = nextDelay();
    // Runs immediately once the current delay has passed since the last attempt; otherwise
    // reschedules itself for the remaining time.
    if (timeSinceLastAttemptMs >= nextDelay) {
      lastAttemptTime = NetUtil.elapsedRealtime();
      runnable.run();
      increaseDelay();
    } else {
      long timeTillNextAttemptMs = nextDelay - timeSinceLastAttemptMs;
      // Only schedule a run if none is pending already.
      synchronized (ExponentialBackoff.this) {
        if (scheduledFuture == null || scheduledFuture.isDone()) {
          scheduledFuture = executor.schedule(
              () -> {
                // Not done while it runs: cleared so this run, or a request made meanwhile, can
                // schedule the next one instead of being dropped.
                synchronized (ExponentialBackoff.this) {
                  scheduledFuture = null;
                }
                runWithBackoff(executor, runnable);
              },
              timeTillNextAttemptMs,
              TimeUnit.MILLISECONDS);
        }
      }
    }
  }
}
