package app.stream;

import function.Accumulator;
import function.Collector;
import function.Function;
import function.Maybe;
import function.Predicate;
import function.Reducer;
import function.SeqConsumer;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public interface Seq<T> extends Iterable<T> {

    Object SENTINEL = new Object();

    T reduce(T init, Reducer<T> reducer);

    <R> R collect(Collector<R> supplier, Accumulator<R, ? super T> accumulator);

    Maybe<T> min(Comparator<? super T> comparator);

    Seq<T> append(Iterable<? extends T> iterable);

    Seq<T> filter(Predicate<? super T> p);

    Seq<T> peek(SeqConsumer<? super T> consumer);

    Seq<T> distinct();

    <R> Seq<R> map(Function<? super T, ? extends R> func);

    Maybe<T> max(Comparator<? super T> comparator);

    <R> Seq<R> flatMap(Function<? super T, ? extends Iterable<? extends R>> func);

    void forEach(SeqConsumer<? super T> consumer);

    boolean noneMatch(Predicate<? super T> p);

    Maybe<T> first();

    boolean anyMatch(Predicate<? super T> p);

    Seq<T> limit(long topN);

    long count();

    List<T> toList();

    Set<T> toSet();

    Seq<T> skip(long topN);

    boolean allMatch(Predicate<? super T> p);

}
