package function;

/**
 * Computes the next value from the previous one.
 */
public interface Generator<T> {

    /**
     * Holds no seed; the caller supplies the first prev.
     */
    T apply(T prev);
}
