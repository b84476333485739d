/*
 * Seq of values drawn one at a time from a function.Collector supplier, without end. Each
 * iterator() call builds a new SupplierIterator over the same supplier, and every other operation
 * hands this object to FluentIterables. Because hasNext never turns false, operations that read
 * every element, such as count, toList, toSet, reduce, collect, forEach, max and min, do not
 * return unless a call throws.
 */
package app.stream;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SupplierStream implements Seq {
    /**
     * Its get is called once per element, by whichever SupplierIterator is being read.
     */
    private final function.Collector supplier;

    public SupplierStream(final function.Collector supplier) {
        super();

        this.supplier = supplier;
    }

    @Override
    public Seq distinct() {
        return FluentIterables.distinct(this);
    }

    @Override
    public Iterator iterator() {
        // Each call gives a new iterator, so the stream can be traversed again; values come from
        // fresh get calls.
        return FluentIterables.supplierIterator(this.supplier);
    }

    @Override
    public final Seq append(final Iterable iterable) {
        return FluentIterables.concat(this, iterable);
    }

    @Override
    public final Object reduce(final Object identity, final function.Reducer reducer) {
        return FluentIterables.reduce(this, identity, reducer);
    }

    @Override
    public final Object collect(final function.Collector supplier, final function.Accumulator accumulator) {
        return FluentIterables.collect(this, supplier, accumulator);
    }

    @Override
    public final function.Maybe min(final Comparator comparator) {
        // Delegates to FluentIterables.min, which is max run with a reversed comparator.
        return FluentIterables.min(this, comparator);
    }

    @Override
    public final boolean anyMatch(final function.Predicate predicate) {
        // Stops at the first element that passes, so it returns only once the supplier yields a
        // match.
        return FluentIterables.anyMatch(this, predicate);
    }

    @Override
    public boolean allMatch(final function.Predicate predicate) {
        // Returns only once the supplier yields an element the predicate rejects.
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
        // Calls get once and wraps that single value.
        return FluentIterables.first(this);
    }

    @Override
    public long count() {
        // count loops while hasNext is true, which is always the case here.
        return FluentIterables.count(this);
    }

    @Override
    public List toList() {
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
        // Delegates to FluentIterables.skip, producing a SkipStream; count must not be
        // negative.
        return FluentIterables.skip(this, count);
    }

    @Override
    public function.Maybe max(final Comparator comparator) {
        return FluentIterables.max(this, comparator);
    }

    @Override
    public Seq limit(final long count) {
        // Delegates to FluentIterables.limit, producing a LimitedStream; count must not be
        // negative.
        return FluentIterables.limit(this, count);
    }

    @Override
    public Seq peek(final function.SeqConsumer consumer) {
        return FluentIterables.peek(this, consumer);
    }
}
