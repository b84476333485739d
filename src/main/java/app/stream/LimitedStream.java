/*
 * Seq that caps a stored source iterator at a fixed number of elements. iterator() wraps that one
 * stored iterator in a LimitIterator. Every other operation passes this object to the matching
 * FluentIterables helper, which reads elements back through iterator(). The source is stored once
 * at construction and is never re-obtained from an Iterable.
 */
package app.stream;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class LimitedStream implements Seq {
    /**
     * The one source iterator behind this stream; each iterator() call wraps this same instance.
     */
    private final Iterator iterator;
    /**
     * Maximum element count; FluentIterables.limit checks that it is zero or more before building
     * this stream.
     */
    private final long limit;

    public LimitedStream(final Iterator iterator, final long limit) {
        super();

        this.iterator = iterator;
        this.limit = limit;
    }

    @Override
    public Seq distinct() {
        return FluentIterables.distinct(this);
    }

    @Override
    public Iterator iterator() {
        // A new LimitIterator with the full limit is built on each call, over the same stored
        // source.
        return FluentIterables.limitIterator(this.iterator, this.limit);
    }

    @Override
    public final Seq append(final Iterable iterable) {
        // FluentIterables.concat calls iterator() on this and on iterable right away and hands
        // both iterators to a ConcatSeq.
        return FluentIterables.concat(this, iterable);
    }

    @Override
    public final Object reduce(final Object identity, final function.Reducer reducer) {
        // identity and reducer both go through checkNotNull. Over elements 1, 2, 3, reduce(0, add)
        // gives 6.
        return FluentIterables.reduce(this, identity, reducer);
    }

    @Override
    public final Object collect(final function.Collector supplier, final function.Accumulator accumulator) {
        // The supplier's get runs once; the accumulator then fills that one result.
        return FluentIterables.collect(this, supplier, accumulator);
    }

    @Override
    public final function.Maybe min(final Comparator comparator) {
        // Delegates to FluentIterables.min, which runs max with the comparator reversed by
        // Collections.reverseOrder.
        return FluentIterables.min(this, comparator);
    }

    @Override
    public final boolean anyMatch(final function.Predicate predicate) {
        return FluentIterables.anyMatch(this, predicate);
    }

    @Override
    public boolean allMatch(final function.Predicate predicate) {
        return FluentIterables.allMatch(this, predicate);
    }

    @Override
    public boolean noneMatch(final function.Predicate predicate) {
        return FluentIterables.noneMatch(this, predicate);
    }

    @Override
    public final Seq flatMap(final function.Function mapper) {
        return FluentIterables.flatMap(this, mapper);
    }

    @Override
    public final function.Maybe first() {
        // Reads at most one element through a new iterator() call.
        return FluentIterables.first(this);
    }

    @Override
    public long count() {
        // Counts by walking every element through iterator().
        return FluentIterables.count(this);
    }

    @Override
    public List toList() {
        // Because this class is not a List, the elements are copied into a new unmodifiable
        // ArrayList.
        return FluentIterables.toList(this);
    }

    @Override
    public Set toSet() {
        return FluentIterables.toSet(this);
    }

    @Override
    public Seq filter(final function.Predicate predicate) {
        return FluentIterables.filter(this, predicate);
    }

    @Override
    public void forEach(final function.SeqConsumer consumer) {
        FluentIterables.forEach(this, consumer);
    }

    @Override
    public Seq map(final function.Function mapper) {
        return FluentIterables.map(this, mapper);
    }

    @Override
    public Seq skip(final long count) {
        // Delegates to FluentIterables.skip, which wraps the elements in a SkipStream; count
        // must not be negative.
        return FluentIterables.skip(this, count);
    }

    @Override
    public function.Maybe max(final Comparator comparator) {
        // Keeps the first of several equal largest elements, because max replaces its pick only on
        // a strictly higher comparison.
        return FluentIterables.max(this, comparator);
    }

    @Override
    public Seq limit(final long count) {
        // Delegates to FluentIterables.limit, which builds another LimitedStream; count must not be
        // negative.
        return FluentIterables.limit(this, count);
    }

    @Override
    public Seq peek(final function.SeqConsumer consumer) {
        // Delegates to FluentIterables.peek, which returns a PeekSeq that hands each element to the consumer.
        return FluentIterables.peek(this, consumer);
    }
}
