package backoff;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackoffTest {

    @Test
    public void debouncerRunsOnlyTheLastTaskAfterTheQuietPeriod() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        List<String> ran = new CopyOnWriteArrayList<>();
        Debouncer debouncer = new Debouncer(executor, 200, TimeUnit.MILLISECONDS);
        debouncer.schedule(() -> ran.add("first"));
        debouncer.schedule(() -> ran.add("second"));
        // A no-op at 400 ms on the same single thread runs after the task debounced at 200 ms, so
        // waiting on it waits for that task.
        executor.schedule(() -> { }, 400, TimeUnit.MILLISECONDS).get(2, TimeUnit.SECONDS);
        // The second schedule replaced the first, so only the second ran.
        assertEquals(Arrays.asList("second"), ran);

        debouncer.schedule(() -> ran.add("cancelled"));
        // cancel drops the pending task, so nothing is added.
        debouncer.cancel();
        executor.schedule(() -> { }, 400, TimeUnit.MILLISECONDS).get(2, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("second"), ran);
        executor.shutdownNow();
    }

    @Test
    public void backoffGrowsByTheMultiplierUpToTheMaximumAndResets() {
        ExponentialBackoff backoff = new ExponentialBackoff(100, 2f, 1000);
        List<Integer> delays = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Read before increasing, so the first delay is the base.
            delays.add(backoff.nextDelay());
            backoff.increaseDelay();
        }
        // 100 × 2 each step: 800 × 2 = 1600 is capped at 1000.
        assertEquals(Arrays.asList(100, 200, 400, 800, 1000, 1000), delays);
        backoff.reset();
        assertEquals(100, backoff.nextDelay());
    }
}
