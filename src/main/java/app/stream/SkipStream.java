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

/**
 * Lazy sequence that drops the first limit elements of the source iterator; other operations
 * delegate to FluentIterables over this sequence.
 */
public final class SkipStream implements Seq
{
    /**
     * Counts leading elements to drop, not a cap on how many are kept.
     */
    private final long limit;
    private final Iterator source;

    /**
     * Holds the given iterator itself, so elements consumed through this sequence are consumed
     * from the source too.
     */
    public SkipStream(long limit, Iterator source)
    {
        this.limit = limit;
        this.source = source;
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
        // On a fresh source first reads limit plus one elements, e.g. 3 when skipping 2.
        return FluentIterables.first(this);
    }

    @Override
    public boolean anyMatch(Predicate predicate) {
        return FluentIterables.anyMatch(this, predicate);
    }

    @Override
    public long count() {
        // count walks the source to its end, so later operations on this sequence find it empty.
        return FluentIterables.count(this);
    }

    @Override
    public boolean allMatch(Predicate predicate) {
        return FluentIterables.allMatch(this, predicate);
    }

    /**
     * Stacks a limit on top of this skip.
     */
    @Override
    public Seq limit(long count) {
        return FluentIterables.limit(this, count);
    }

    @Override
    public Set toSet() {
        return FluentIterables.toSet(this);
    }

    /**
     * Each call wraps the same source iterator, so separate iterations share one position and the
     * skip applies per wrapper, not to the source as a whole.
     */
    @Override
    public final Iterator iterator()
    {
        // The first limit elements are dropped by skipIterator on the first hasNext; no elements
        // are read ahead.
        return FluentIterables.skipIterator(limit, source);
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
        // A skip on a skip stacks: skipping 2 and then 3 drops the first 5 elements.
        return FluentIterables.skip(this, count);
    }
}
