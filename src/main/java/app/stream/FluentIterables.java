/*
 * Static helpers behind the Seq classes: factories for the lazy Seq and Iterator types, and
 * terminal operations that walk an Iterable with a for-each loop. Seq classes such as
 * LimitedStream and SupplierStream pass themselves in, so each helper sees them only as an
 * Iterable and reads elements through iterator(). Builders such as map, filter, skip, limit, peek,
 * flatMap, distinct and concat call iterator() on their input at once and keep that iterator.
 * Terminal operations such as reduce, count, collect and max read it to the end. Most Seq-level
 * methods first pass their arguments to Preconditions checks.
 */
package app.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers behind every Seq.
 */
public final class FluentIterables {
    public static Iterator arrayIterator(final Object[] array) {
        return new ArrayIterator(array);
    }

    /**
     * A Seq argument comes back unchanged; any other Iterable has its iterator taken now and
     * wrapped in an IteratorStream. No null check is made here.
     */
    public static <T> Seq<T> wrap(final Iterable<? extends T> iterable) {
        if (iterable instanceof Seq) {
            return (Seq<T>) iterable;
        }

        final Iterator<? extends T> iterator = iterable.iterator();

        return new IteratorStream(iterator);
    }

    public static <T> Seq<T> empty() {
        // Every call returns the same shared EmptySeq.INSTANCE.
        return EmptySeq.INSTANCE;
    }

    public static Iterator readOnly(final Iterator iterator) {
        return new ReadOnlyIterator(iterator);
    }

    /**
     * Builds an IterateSeq from the seed and the step.
     */
    public static <T> Seq<T> iterate(final T seed, final function.Generator<T> f) {
        return new IterateSeq(seed, f);
    }

    public static <T, R> Seq<R> map(final Iterable<? extends T> iterable, final function.Function<? super T, ? extends R> mapper) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(mapper);

        final Iterator<? extends T> iterator = iterable.iterator();

        return new MappedSeq(iterator, mapper);
    }

    /**
     * Ties go to the earliest element. For 3, 1, 1 the reversed comparator makes the first 1 win,
     * because max replaces its pick only on a strictly higher comparison.
     */
    public static <T> function.Maybe<T> min(final Iterable<? extends T> iterable, final Comparator<? super T> comparator) {
        // Reverses the comparator and then runs max, which keeps the element that compares highest
        // under that reversed order.
        return max(iterable, Collections.reverseOrder(comparator));
    }

    /**
     * Folds from the left. With accumulator 0 and an adding reducer over 1, 2, 3, the accumulator
     * becomes 1, then 3, then 6, and 6 is returned. An empty iterable returns the starting
     * accumulator.
     */
    public static <T> T reduce(final Iterable<T> iterable, T accumulator, final function.Reducer<T> reducer) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(accumulator);
        function.Preconditions.checkNotNull(reducer);

        for (final T t : iterable) {
            accumulator = reducer.apply(accumulator, t);
        }

        return accumulator;
    }

    /**
     * Counts by walking every element; unlike most helpers here, no checkNotNull is applied.
     */
    public static long count(final Iterable<?> iterable) {
        int count = 0;

        for (final Object object : iterable) {
            count++;
        }

        return count;
    }

    public static Iterator flatMapIterator(final Iterator iterator, final function.Function mapper) {
        return new FlatMapIterator(iterator, mapper);
    }

    /**
     * Any start not below end gives the shared empty Seq, so range(5, 5) and range(5, 2) are both
     * empty; otherwise an IntRangeStream is built over start and end.
     */
    public static Seq<Integer> range(final int start, final int end) {
        if (start >= end) {
            return empty();
        }

        return new IntRangeStream(start, end);
    }

    /**
     * The array is used as given. ConcatIterator starts at index 0 and moves on to the next
     * iterator when the current one runs dry.
     */
    public static Iterator concat(final Iterator[] arrayOfIterators) {
        return new ConcatIterator(arrayOfIterators);
    }

    /**
     * The resulting SupplierIterator never reports an end; each next calls the supplier's get.
     */
    public static Iterator supplierIterator(final function.Collector supplier) {
        return new SupplierIterator(supplier);
    }

    /**
     * The IterateIterator yields seed first, then step applied to each previous value, without
     * end.
     */
    public static Iterator iterateIterator(final Object seed, final function.Generator f) {
        return new IterateIterator(seed, f);
    }

    public static <T> Seq<T> supplier(final function.Collector<T> supplier) {
        return new SupplierStream(supplier);
    }

    public static <T> Seq<T> peek(final Iterable<? extends T> iterable, final function.SeqConsumer<? super T> consumer) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(consumer);

        return new PeekSeq(iterable.iterator(), consumer);
    }

    public static Iterator peekIterator(final Iterator iterator, final function.SeqConsumer seqConsumer) {
        return new PeekIterator(iterator, seqConsumer);
    }

    public static <T> Seq<T> of(final T value) {
        // Collections.singleton gives a one-element Set, which is not a Seq, so wrap takes its
        // iterator into an IteratorStream.
        return wrap(Collections.singleton(value));
    }

    public static <T> Seq<T> distinct(final Iterable<? extends T> iterable) {
        function.Preconditions.checkNotNull(iterable);

        // A new HashSet is made on each call and handed to SetBackedSeq as its seen-set.
        return new SetBackedSeq(iterable.iterator(), new HashSet());
    }

    /**
     * No start/end check here; with start >= end, RangeIterator's hasNext is false from the first
     * call.
     */
    public static Iterator rangeIterator(final int start, final int end) {
        return new RangeIterator(start, end);
    }

    public static Iterator skipIterator(final long count, final Iterator iterator) {
        return new SkipIterator(count, iterator);
    }

    public static <T> Seq<T> skip(final Iterable<? extends T> iterable, final long count) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkArgument(count >= 0L);

        // Builds a SkipStream, which drops the first count elements.
        return new SkipStream(count, iterable.iterator());
    }

    public static Iterator emptyIterator() {
        return new EmptyIterator();
    }

    /**
     * True for an empty iterable; stops at the first element the predicate rejects, so later
     * elements are never read.
     */
    public static <T> boolean allMatch(final Iterable<? extends T> iterable, final function.Predicate<? super T> predicate) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(predicate);

        for (final T value : iterable) {
            if (!predicate.test(value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * False for an empty iterable; returns at the first element that passes.
     */
    public static <T> boolean anyMatch(final Iterable<? extends T> iterable, final function.Predicate<? super T> predicate) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(predicate);

        for (final T value : iterable) {
            if (predicate.test(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The supplier is called once. The accumulator mutates that single instance for each element
     * in order, and the instance itself is returned.
     */
    public static <T, R> R collect(final Iterable<? extends T> iterable, final function.Collector<R> supplier, final function.Accumulator<R, ? super T> accumulator) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(supplier);
        function.Preconditions.checkNotNull(accumulator);

        final R instance = supplier.get();

        for (final T t : iterable) {
            accumulator.accumulate(instance, t);
        }

        return instance;
    }

    @SafeVarargs
    public static <T> Seq<T> ofArray(final T... array) {
        function.Preconditions.checkNotNull(array);

        return new ArraySeq(array);
    }

    public static <T, R> Seq<R> flatMap(final Iterable<? extends T> iterable, final function.Function<? super T, ? extends Iterable<? extends R>> mapper) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(mapper);

        final Iterator<? extends T> iterator = iterable.iterator();

        return new FlatMapStream(iterator, mapper);
    }

    /**
     * True for an empty iterable; returns false at the first element that passes.
     */
    public static <T> boolean noneMatch(final Iterable<? extends T> iterable, final function.Predicate<? super T> predicate) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(predicate);

        for (final T t : iterable) {
            if (predicate.test(t)) {
                return false;
            }
        }

        return true;
    }

    public static <T> function.Maybe<T> first(final Iterable<? extends T> iterable) {
        function.Preconditions.checkNotNull(iterable);

        final Iterator<? extends T> iterator = iterable.iterator();

        // The loop body returns on its first run, so at most one element is read.
        while (iterator.hasNext()) {
            return function.Maybe.ofNullable(iterator.next());
        }

        return function.Maybe.empty();
    }

    public static <T> Seq<T> concat(final Iterable<? extends T> iterable1, final Iterable<? extends T> iterable2) {
        function.Preconditions.checkNotNull(iterable1);
        function.Preconditions.checkNotNull(iterable2);

        // Both iterators are taken now, first iterable1 then iterable2, and stored in an array for
        // ConcatSeq.
        return new ConcatSeq(new Iterator[]{iterable1.iterator(), iterable2.iterator()});
    }

    public static <T> Seq<T> limit(final Iterable<? extends T> iterable, final long count) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkArgument(count >= 0L);

        // Builds a LimitedStream, which caps the elements at count; a negative count throws first.
        return new LimitedStream(iterable.iterator(), count);
    }

    public static <T> List<T> toList(final Iterable<? extends T> iterable) {
        function.Preconditions.checkNotNull(iterable);

        // A List argument is returned as an unmodifiable view, not a copy, so later changes to
        // that list show through the result.
        if (iterable instanceof List) {
            return Collections.unmodifiableList((List<? extends T>) iterable);
        }

        // Any other iterable is copied into a new ArrayList by ListAccumulator, then wrapped
        // read-only.
        return Collections.unmodifiableList(
                collect(
                        iterable,
                        (function.Collector<ArrayList<T>>) ArrayList::new,
                        (function.Accumulator<ArrayList<T>, ? super T>) ListAccumulator.INSTANCE
                )
        );
    }

    public static <T> Set<T> toSet(final Iterable<? extends T> iterable) {
        function.Preconditions.checkNotNull(iterable);

        // Same view-not-copy rule as toList: a Set argument is wrapped directly.
        if (iterable instanceof Set) {
            return Collections.unmodifiableSet((Set<? extends T>) iterable);
        }

        // Any other iterable fills a new HashSet, so duplicates collapse and iteration order is
        // not kept.
        return Collections.unmodifiableSet(
                collect(
                        iterable,
                        (function.Collector<HashSet<T>>) HashSet::new,
                        SetAccumulator.INSTANCE
                )
        );
    }

    public static <T> Seq<T> filter(final Iterable<? extends T> iterable, final function.Predicate<? super T> predicate) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(predicate);

        return new FilterStream(iterable.iterator(), predicate);
    }

    /**
     * The consumer sees elements in iteration order, with no early exit.
     */
    public static <T> void forEach(final Iterable<? extends T> iterable, final function.SeqConsumer<? super T> consumer) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(consumer);

        for (final T t : iterable) {
            consumer.accept(t);
        }
    }

    public static <T> function.Maybe<T> max(final Iterable<? extends T> iterable, final Comparator<? super T> comparator) {
        function.Preconditions.checkNotNull(iterable);
        function.Preconditions.checkNotNull(comparator);

        // found, not value == null, tells an empty iterable apart from one whose first element is
        // null.
        boolean found = false;

        T value = null;

        for (final T t : iterable) {
            if (!found) {
                value = t;
                found = true;

                continue;
            }

            // Replace the current pick only when the element compares strictly higher
            final boolean update = comparator.compare(t, value) > 0;

            // Ties do not replace the pick, so the earliest of equal maxima wins: for 2, 5, 5 the
            // first 5 is kept.
            if (update) {
                value = t;
            }
        }

        if (found) {
            return function.Maybe.of(value);
        } else {
            return function.Maybe.empty();
        }
    }

    /**
     * The seen-set comes from the caller; distinct passes a fresh HashSet.
     */
    public static Iterator distinctIterator(final Iterator iterator, final Set seen) {
        return new DistinctIterator(iterator, seen);
    }

    public static Iterator limitIterator(final Iterator iterator, final long count) {
        return new LimitIterator(iterator, count);
    }

    public static Iterator filterIterator(final Iterator iterator, final function.Predicate predicate) {
        return new FilterIterator(iterator, predicate);
    }

    public static Iterator mapIterator(final Iterator iterator, final function.Function mapper) {
        return new MappingIterator(iterator, mapper);
    }
}
