/*
 * Predicate that holds when a number is strictly below a fixed bound, through NumberOps.lessThan;
 * and, or and negate pass this predicate to PredicateOps.
 */
package app.stream;

public final class LessThanPredicate implements function.Predicate {
    private final Number bound;

    public LessThanPredicate(final Number bound) {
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
        // 10, test(9) is true and test(10) is false.
        return NumberOps.lessThan(this.bound, (Number) n);
    }
}
