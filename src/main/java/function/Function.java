/*
 * Single-method mapping interface; its default andThen and compose delegate to Functions and
 * reject a null argument at once.
 */
package function;

/**
 * Maps one value to another.
 */
public interface Function<T, R> {

    R apply(T t);

    default <V> Function<T, V> andThen(Function<? super R, ? extends V> after) {
        return Functions.andThen(this, after);
    }

    default <V> Function<V, R> compose(Function<? super V, ? extends T> before) {
        return Functions.compose(this, before);
    }
}
