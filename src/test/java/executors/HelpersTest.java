/*
 * Unit checks for small helpers: the monitored background pool with its task listener and
 * NamedRunnable thread names, the asynchronous cache removal listener, and the percent encoders.
 * It also covers path relativizing, the public-suffix trie parser, primitive wrapper mapping and
 * radix-prefixed number parsing. Apart from the shared BACKGROUND pool, each test builds its own
 * inputs and asserts exact outputs.
 */
package executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.util3.PrimitiveWrappers;
import app.util3.RadixNumber;

import cache.CacheListeners;
import cache.CacheRemovalListener;

import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableMap;
import com.google.thirdparty.publicsuffix.PublicSuffixType;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.norvilor.encoding.PercentEncoders;

import org.junit.Test;

import paths.PathRelativizer;

import publicsuffix.PublicSuffixParser;

public class HelpersTest {

    @Test
    public void monitoredPoolTellsItsListenerAroundEachNamedTask() throws Exception {
        // BACKGROUND hands back the same pool on every get, so the listener added here sits on
        // that shared pool.
        MonitoredThreadPoolExecutor pool = ThreadPools.BACKGROUND.get();
        assertSame(pool, ThreadPools.BACKGROUND.get());
        List<String> events = new CopyOnWriteArrayList<>();
        pool.addListener(new MonitoredThreadPoolExecutor.TaskListener() {
            @Override
            public void onTaskStarted(Thread thread, Runnable runnable) {
                events.add("started " + thread.getName());
            }

            @Override
            public void onTaskFinished(Runnable runnable, Throwable throwable) {
                events.add("finished " + Thread.currentThread().getName());
            }
        });
        // NamedRunnable renames the worker to upload-7 only while doWork runs; the listener sees
        // InkeBackground-1 both before and after.
        pool.submit(new NamedRunnable("upload-%d", 7) {
            @Override
            public void doWork() {
                events.add("work " + Thread.currentThread().getName());
            }
        }).get(5, TimeUnit.SECONDS);
        // Waiting for termination makes sure the finished event, which may come after get returns,
        // is in the list before it is compared.
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("started InkeBackground-1", "work upload-7", "finished InkeBackground-1"), events);
    }

    @Test
    public void asyncRemovalListenerHandsEachRemovalToTheExecutor() {
        List<String> removed = new ArrayList<>();
        List<Runnable> queued = new ArrayList<>();
        // The executor is queued::add, so each removal is only stored as a task until the test
        // runs it.
        CacheRemovalListener<String, String> listener = CacheListeners.asyncListener(
                n -> removed.add(n.getKey() + "=" + n.getValue()), queued::add);
        // Nothing has reached the delegate yet; running the single queued task delivers key k with
        // value v.
        listener.onRemoval(RemovalNotification.create("k", "v", RemovalCause.EXPIRED));
        assertTrue(removed.isEmpty());
        queued.get(0).run();
        assertEquals(Arrays.asList("k=v"), removed);
    }

    @Test
    public void percentEncodersKeepTheirSafeCharacters() {
        // Each encoder keeps its own safe set. The unreserved one turns space into + and escapes ~
        // and /. The path one writes %20, keeps ~ and escapes / and ?. The query one keeps / and ?
        // but escapes #.
        assertEquals("a+b%7E%2F", PercentEncoders.getUnreservedEncoder().escape("a b~/"));
        assertEquals("a%20b~%2F%3F", PercentEncoders.getPathEncoder().escape("a b~/?"));
        assertEquals("a%20b~/?%23", PercentEncoders.getQueryEncoder().escape("a b~/?#"));
    }

    @Test
    public void pathRelativizerGivesRelativePathsAndRejectsAnUnmatchedParent() {
        // a/x/../b/c normalises to a/b/c, which from a/d is one step up into b/c. A base of ../b
        // starts with a parent step that a cannot match, so the call throws.
        assertEquals(Paths.get("../b/c"), PathRelativizer.instance.relativize(Paths.get("a/x/../b/c"), Paths.get("a/d")));
        assertThrows(IllegalArgumentException.class, () -> PathRelativizer.instance.relativize(Paths.get("a"), Paths.get("../b")));
    }

    @Test
    public void publicSuffixTrieParses() {
        // The encoded trie yields two registry suffixes and one private suffix.
        assertEquals(ImmutableMap.of("uk", PublicSuffixType.REGISTRY, "co.uk", PublicSuffixType.REGISTRY,
                "app.uk", PublicSuffixType.PRIVATE), PublicSuffixParser.parse("ku!.oc?.ppa,?"));
    }

    @Test
    public void primitiveWrappersAndRadixNumbers() {
        // Primitive classes map to their wrappers and back; a non-primitive class such as String
        // comes back unchanged.
        assertEquals(Integer.class, PrimitiveWrappers.wrap(int.class));
        assertEquals(int.class, PrimitiveWrappers.unwrap(Integer.class));
        assertEquals(String.class, PrimitiveWrappers.wrap(String.class));
        // In these cases 0x1F gives digits 1F in radix 16, a leading 0 as in 017 gives 17 in radix
        // 8, and a lone 0 stays decimal.
        RadixNumber hex = RadixNumber.parse("0x1F");
        RadixNumber octal = RadixNumber.parse("017");
        RadixNumber decimal = RadixNumber.parse("0");
        assertEquals("1F/16 17/8 0/10", hex.digits + "/" + hex.radix + " " + octal.digits + "/" + octal.radix
                + " " + decimal.digits + "/" + decimal.radix);
    }
}
