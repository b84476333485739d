/*
 * Predicate that holds when a number is strictly above a fixed bound, through
 * NumberOps.greaterThan; and, or and negate pass this predicate to PredicateOps.
 */
package app.stream;

public final class GreaterThanPredicate implements function.Predicate {
    private final Number bound;

    public GreaterThanPredicate(final Number bound) {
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
        // 10, test(11) is true and test(10) is false.
        return NumberOps.greaterThan(this.bound, (Number) n);
    }
}
