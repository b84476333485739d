package function;

import java.util.NoSuchElementException;

/**
 * A value that may be absent. A null value always means absent, so of(null) gives empty().
 */
public final class Maybe<T> {

    /**
     * One shared empty instance; the unchecked cast in empty() holds because it carries no value.
     */
    private static final Maybe<?> EMPTY = new Maybe<>(null);

    private final T value;

    private Maybe(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Maybe<T> empty() {
        return (Maybe<T>) EMPTY;
    }

    /**
     * Callers pass values that may be null (a null manager, a failed parse) and expect empty().
     */
    public static <T> Maybe<T> of(T value) {
        return ofNullable(value);
    }

    public static <T> Maybe<T> ofNullable(T value) {
        return value == null ? empty() : new Maybe<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    /**
     * consumer is used only when a value is present, so a null consumer on an empty Maybe is
     * ignored.
     */
    public void ifPresent(SeqConsumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    /**
     * A null result of the mapper gives empty().
     */
    public <R> Maybe<R> map(Function<? super T, ? extends R> mapper) {
        // Checked even when empty, so a null mapper always fails.
        Preconditions.checkNotNull(mapper);
        if (value == null) {
            return empty();
        }
        return ofNullable(mapper.apply(value));
    }

    public Maybe<T> filter(Predicate<? super T> predicate) {
        Preconditions.checkNotNull(predicate);
        if (value == null) {
            return this;
        }
        return predicate.test(value) ? this : empty();
    }

    /**
     * other is called only when empty, and a null result from it is returned as is.
     */
    public T orElseGet(Collector<? extends T> other) {
        return value != null ? value : other.get();
    }
}
