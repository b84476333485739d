/*
 * Predicate that holds when a number is at least a fixed bound, through NumberOps.greaterOrEqual;
 * and, or and negate pass this predicate to PredicateOps.
 */
package app.stream;

public final class GreaterOrEqualPredicate implements function.Predicate {
    private final Number bound;

    public GreaterOrEqualPredicate(final Number bound) {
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
        // The argument is cast to Number, so a non-Number throws ClassCastException. With bound
        // 10, test(10) and test(10.5) are true and test(9) is false.
        return NumberOps.greaterOrEqual(this.bound, (Number) n);
    }
}
