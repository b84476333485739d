package function;

/**
 * Supplies a value on each call (a supplier, not a stream collector).
 */
public interface Collector<T> {

    /**
     * May return null; Maybe.orElseGet passes a null straight through.
     */
    T get();
}
