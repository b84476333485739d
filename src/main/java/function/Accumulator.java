package function;

/**
 * Adds one item to a container.
 */
public interface Accumulator<R, T> {

    void accumulate(R container, T item);

    /**
     * A null other fails here, when combining, not when accumulating.
     */
    default Accumulator<R, T> combine(Accumulator<R, ? super T> other) {
        return AccumulatorOps.combine(this, other);
    }
}
