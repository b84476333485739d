/*
 * Stores objects under string keys. Each value is turned into JSON by the Serializer, passed with
 * its key through the Codec, and handed to a Storage; loading runs the same chain backwards.
 * Failures along the way are caught and returned as null or false instead of being thrown. Each
 * Async method wraps its synchronous counterpart in an rx Single that runs on one shared
 * single-thread scheduler, so queued work from all instances runs one task at a time.
 */
package app.pickle;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.quavatro.ingkee.base.utils.concurrent.InkeThreadFactory;

import java.lang.reflect.Type;
import java.util.concurrent.Callable;

import executors.ThreadPools;
import rx.Scheduler;
import rx.Single;
import rx.schedulers.Schedulers;

public class PickleCache {
    /**
     * Created lazily on the first get and then memoized, with the synchronized wrapper ensuring
     * that concurrent first calls build only one pool; being static, it is shared by every
     * PickleCache.
     */
    public static final Supplier<Scheduler> scheduler = Suppliers.synchronizedSupplier(Suppliers.memoize(new Supplier<Scheduler>() {
        @Override
        public Scheduler get() {
            return Schedulers.from(ThreadPools.newFixedPool(1, new InkeThreadFactory("PickleThread-", 10, false)));
        }
    }));
    public final Codec cipher;
    public final Serializer serializer;
    public final Storage storage;

    /**
     * Treats null and zero-length alike, so load sees a missing entry and an empty stored string
     * as the same miss.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static Scheduler getScheduler() {
        return scheduler.get();
    }

    public PickleCache(Serializer serializer, Codec codec, Storage storage) {
        this.serializer = serializer;
        this.cipher = codec;
        this.storage = storage;
    }

    public <T> T loadAs(String str, Class<? extends T> cls) {
        return load(str, cls);
    }

    /**
     * defaultValue must be non-null: its runtime class picks the load type, e.g. a default ArrayList is
     * loaded as an ArrayList.
     */
    public <T> T loadOrDefault(String str, T defaultValue) {
        // Returns defaultValue both on a miss and when storage, decoding or parsing throws, since
        // load maps all of those to null.
        T t = (T) loadAs(str, defaultValue.getClass());
        return t != null ? t : defaultValue;
    }

    public <T> T load(String str, Type type) {
        try {
            String stored = this.storage.get(str);
            if (!isEmpty(stored)) {
                // The key is also passed to decode, so an entry only loads correctly under the
                // same key it was written with.
                return this.serializer.fromJson(this.cipher.decode(str, stored), type);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean remove(String str) {
        return this.storage.remove(str);
    }

    public <T> boolean put(String str, T t) {
        try {
            // Serializes first, then encodes with the key; the result is false if either step
            // throws, and otherwise Storage.put decides it.
            return this.storage.put(str, this.cipher.encode(str, this.serializer.toJson(t)));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean contains(String str) {
        return this.storage.contains(str);
    }

    public boolean clear() {
        return this.storage.clear();
    }

    public long size() {
        return this.storage.count();
    }

    public <T> Single<T> loadOrDefaultAsync(final String str, final T t) {
        // fromCallable defers the work until subscription, so nothing is read unless the returned
        // Single is subscribed; subscribeOn then moves the work onto the shared pickle thread.
        return Single.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return PickleCache.this.loadOrDefault(str, t);
            }
        }).subscribeOn(getScheduler());
    }

    public <T> Single<T> loadAsync(final String str, final Class<? extends T> cls) {
        return Single.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return PickleCache.this.loadAs(str, cls);
            }
        }).subscribeOn(getScheduler());
    }

    public <T> Single<Boolean> putAsync(final String str, final T t) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Boolean.valueOf(PickleCache.this.put(str, t));
            }
        }).subscribeOn(getScheduler());
    }

    public Single<Boolean> removeAsync(final String str) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Boolean.valueOf(PickleCache.this.remove(str));
            }
        }).subscribeOn(getScheduler());
    }

    public Single<Boolean> containsAsync(final String str) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Boolean.valueOf(PickleCache.this.contains(str));
            }
        }).subscribeOn(getScheduler());
    }

    public Single<Boolean> clearAsync() {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Boolean.valueOf(PickleCache.this.clear());
            }
        }).subscribeOn(getScheduler());
    }

    public Single<Long> sizeAsync() {
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return Long.valueOf(PickleCache.this.size());
            }
        }).subscribeOn(getScheduler());
    }
}
