/*
 * Adapts an existing Iterator into a Seq without changing its elements. iterator() hands the
 * stored source to FluentIterables.readOnly. Every other operation passes this sequence to the
 * matching FluentIterables helper, so filters, maps and limits wrap this object and read from the
 * one source. Because a single Iterator backs every traversal, all of them share its position.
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

public final class IteratorStream implements Seq
{
    /**
     * The one Iterator behind every traversal; it is stored as given and never replaced.
     */
    private final Iterator source;

    /**
     * Reads nothing from the source, so elements are pulled only when a traversal starts.
     */
    public IteratorStream(Iterator source)
    {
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
        return FluentIterables.readOnly(source);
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
