/*
 * Predicate that holds when a number equals a fixed bound, through NumberOps.numberEquals; and, or
 * and negate pass this predicate to PredicateOps.
 */
package app.stream;

public final class EqualToPredicate implements function.Predicate {
    private final Number bound;

    public EqualToPredicate(final Number bound) {
        super();

        this.bound = bound;
    }

    @Override
    public final function.Predicate and(final function.Predicate other) {
        return function.PredicateOps.and(this, other);
    }

    @Override
    public final function.Predicate or(final function.Predicate other) {
        return function.PredicateOps.or(this, other);
    }

    @Override
    public final function.Predicate negate() {
        return function.PredicateOps.negate(this);
    }

    @Override
    public final boolean test(final Object n) {
        // The argument is cast to Number, so a non-Number throws ClassCastException; both sides
        // compare as doubles, so bound 3 matches 3.0.
        return NumberOps.numberEquals(this.bound, (Number) n);
    }
}
