package app.stream;

/**
 * Predicate that holds when the argument is strictly above bound, compared as doubles.
 */
public final class GreaterThanPredicate implements app.function.Predicate {
    private final Number bound;

    public GreaterThanPredicate(final Number bound) {
        super();

        this.bound = bound;
    }

    @Override
    public final app.function.Predicate and(final app.function.Predicate other) {
        return app.function.PredicateOps.and(this, other);
    }

    @Override
    public final app.function.Predicate or(final app.function.Predicate other) {
        return app.function.PredicateOps.or(this, other);
    }

    @Override
    public final app.function.Predicate negate() {
        return app.function.PredicateOps.negate(this);
    }

    @Override
    public final boolean test(final Object n) {
        // Non-Number arguments throw ClassCastException; NaN passes against any finite bound.
        return NumberOps.greaterThan(this.bound, (Number) n);
    }
}
