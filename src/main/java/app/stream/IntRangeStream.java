/*
 * Exposes the int values that FluentIterables.rangeIterator produces for a start and an end bound,
 * as a Seq. Unlike the iterator-backed sequences, it stores only two ints, and each iterator()
 * call receives just those bounds, so this object keeps no traversal position between calls. The
 * other operations pass this sequence to the matching FluentIterables helper and leave the bounds
 * unchanged.
 */
package app.stream;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import function.Accumulator;
import function.Collector;
import function.Function;
import function.Maybe;
import function.Predicate;
import function.Reducer;
import function.SeqConsumer;

public final class IntRangeStream implements Seq
{
    /**
     * Both bounds are handed unchanged to rangeIterator; whether end itself is produced is decided
     * there, not here.
     */
    private final int start;
    private final int end;

    /**
     * Accepts any pair of ints, including start greater than end, without checking or reordering
     * them.
     */
    public IntRangeStream(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    @Override
    public Object reduce(Object identity, Reducer reducer) {
        return FluentIterables.reduce(this, identity, reducer);
    }

    @Override
    public Object collect(Collector collector, Accumulator accumulator) {
        return FluentIterables.collect(this, collector, accumulator);
    }

    @Override
    public Maybe min(Comparator comparator) {
        return FluentIterables.min(this, comparator);
    }

    @Override
    public Seq append(Iterable iterable) {
        return FluentIterables.concat(this, iterable);
    }

    @Override
    public Seq filter(Predicate predicate) {
        return FluentIterables.filter(this, predicate);
    }

    @Override
    public Seq peek(SeqConsumer consumer) {
        return FluentIterables.peek(this, consumer);
    }

    @Override
    public Seq map(Function function) {
        return FluentIterables.map(this, function);
    }

    @Override
    public Maybe max(Comparator comparator) {
        return FluentIterables.max(this, comparator);
    }

    @Override
    public Seq flatMap(Function function) {
        return FluentIterables.flatMap(this, function);
    }

    @Override
    public void forEach(SeqConsumer consumer) {
        FluentIterables.forEach(this, consumer);
    }

    @Override
    public boolean noneMatch(Predicate predicate) {
        return FluentIterables.noneMatch(this, predicate);
    }

    @Override
    public Maybe first() {
        return FluentIterables.first(this);
    }

    @Override
    public boolean anyMatch(Predicate predicate) {
        return FluentIterables.anyMatch(this, predicate);
    }

    @Override
    public long count() {
        return FluentIterables.count(this);
    }

    @Override
    public boolean allMatch(Predicate predicate) {
        return FluentIterables.allMatch(this, predicate);
    }

    @Override
    public Seq limit(long count) {
        return FluentIterables.limit(this, count);
    }

    @Override
    public Set toSet() {
        return FluentIterables.toSet(this);
    }

    @Override
    public final Iterator iterator()
    {
        return FluentIterables.rangeIterator(start, end);
    }

    @Override
    public Seq distinct() {
        return FluentIterables.distinct(this);
    }

    @Override
    public List toList() {
        return FluentIterables.toList(this);
    }

    @Override
    public Seq skip(long count) {
        return FluentIterables.skip(this, count);
    }
}
