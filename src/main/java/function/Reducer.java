package function;

/**
 * One fold step: combines the value so far with the next item.
 */
public interface Reducer<T> {

    /**
     * The result, acc and item all share the one type T.
     */
    T apply(T acc, T item);
}
