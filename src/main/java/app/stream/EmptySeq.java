package app.stream;

import function.Accumulator;
import function.Collector;
import function.Function;
import function.Maybe;
import function.Predicate;
import function.Reducer;
import function.SeqConsumer;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class EmptySeq implements Seq {
    public static final EmptySeq INSTANCE = new EmptySeq();

    private EmptySeq() {
    }

    @Override
    public Object reduce(Object init, Reducer reducer) {
        return FluentIterables.reduce(this, init, reducer);
    }

    @Override
    public Object collect(Collector supplier, Accumulator accumulator) {
        return FluentIterables.collect(this, supplier, accumulator);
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
    public Seq filter(Predicate p) {
        return FluentIterables.filter(this, p);
    }

    @Override
    public Seq peek(SeqConsumer consumer) {
        return FluentIterables.peek(this, consumer);
    }

    @Override
    public Seq map(Function func) {
        return FluentIterables.map(this, func);
    }

    @Override
    public Maybe max(Comparator comparator) {
        return FluentIterables.max(this, comparator);
    }

    @Override
    public Seq flatMap(Function func) {
        return FluentIterables.flatMap(this, func);
    }

    @Override
    public void forEach(SeqConsumer consumer) {
        FluentIterables.forEach(this, consumer);
    }

    @Override
    public boolean noneMatch(Predicate p) {
        return FluentIterables.noneMatch(this, p);
    }

    @Override
    public Maybe first() {
        return FluentIterables.first(this);
    }

    @Override
    public boolean anyMatch(Predicate p) {
        return FluentIterables.anyMatch(this, p);
    }

    @Override
    public long count() {
        return FluentIterables.count(this);
    }

    @Override
    public boolean allMatch(Predicate p) {
        return FluentIterables.allMatch(this, p);
    }

    @Override
    public Seq limit(long topN) {
        return FluentIterables.limit(this, topN);
    }

    @Override
    public Set toSet() {
        return FluentIterables.toSet(this);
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
    public Seq skip(long topN) {
        return FluentIterables.skip(this, topN);
    }

    @Override
    public Iterator iterator() {
        return FluentIterables.emptyIterator();
    }

}
