/*
 * Yields only the elements of one source Iterator that pass a predicate, as a Seq. Only iterator()
 * touches the stored source and predicate, giving both to FluentIterables.filterIterator. Every
 * other operation hands this sequence itself to the matching FluentIterables helper, so a chain
 * such as filter then map wraps this object rather than changing it. The source is an Iterator,
 * not an Iterable, so all traversals share one position in it.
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

public final class FilterStream implements Seq
{
    /**
     * Kept for the object's whole lifetime and passed to every iterator() call; it is never reset
     * or replaced.
     */
    private final Iterator source;
    private final Predicate predicate;

    /**
     * Stores both arguments as given and reads nothing from the source, so no element is consumed
     * until an iterator is used.
     */
    public FilterStream(Iterator source, Predicate predicate)
    {
        this.source = source;
        this.predicate = predicate;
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
        return FluentIterables.filterIterator(source, predicate);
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
