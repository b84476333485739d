package app.stream;

/**
 * Predicate that holds when the argument is at or above bound, compared as doubles.
 */
public final class GreaterOrEqualPredicate implements app.function.Predicate {
    private final Number bound;

    public GreaterOrEqualPredicate(final Number bound) {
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
        // A NaN argument passes, because Double.compare puts NaN above every bound.
        return NumberOps.greaterOrEqual(this.bound, (Number) n);
    }
}
