/*
 * Static helpers behind Function's default methods. Each checks its argument for null when the
 * chain is built, not when it runs, and returns a lambda that chains the two calls.
 */
package function;

/**
 * Shared bodies of Function.andThen and Function.compose.
 */
public final class Functions {

    private Functions() {
    }

    /**
     * x -> after(self(x)).
     */
    public static <T, R, V> Function<T, V> andThen(final Function<T, R> self, final Function<? super R, ? extends V> after) {
        Preconditions.checkNotNull(after);
        return t -> after.apply(self.apply(t));
    }

    /**
     * x -> self(before(x)).
     */
    public static <V, T, R> Function<V, R> compose(final Function<T, R> self, final Function<? super V, ? extends T> before) {
        Preconditions.checkNotNull(before);
        return v -> self.apply(before.apply(v));
    }
}
