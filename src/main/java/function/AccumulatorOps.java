package function;

/**
 * Shared body of Accumulator.combine.
 */
public final class AccumulatorOps {

    private AccumulatorOps() {
    }

    /**
     * Runs self, then other, with the same container and item.
     */
    public static <R, T> Accumulator<R, T> combine(final Accumulator<R, T> self, final Accumulator<R, ? super T> other) {
        Preconditions.checkNotNull(other);
        return (container, item) -> {
            // If self throws, other is not run for this item.
            self.accumulate(container, item);
            other.accumulate(container, item);
        };
    }
}
