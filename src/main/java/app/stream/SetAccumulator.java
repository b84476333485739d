/*
 * Single shared Accumulator that adds each item to a target HashSet; FluentIterables.toSet uses
 * it. The private constructor leaves INSTANCE as the only instance.
 */
package app.stream;

import java.util.HashSet;

public final class SetAccumulator implements function.Accumulator {
    public static final SetAccumulator INSTANCE = new SetAccumulator();

    @Override
    public final function.Accumulator combine(final function.Accumulator other) {
        return function.AccumulatorOps.combine(this, other);
    }

    private SetAccumulator() {
        super();
    }

    /**
     * target must be a HashSet, or the cast throws ClassCastException. Adding a duplicate leaves
     * the set unchanged.
     */
    @Override
    public final void accumulate(final Object target, final Object item) {
        ((HashSet) target).add(item);
    }
}
