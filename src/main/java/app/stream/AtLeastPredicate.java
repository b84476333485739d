package app.stream;

/**
 * Predicate whose test holds only when the argument equals bound, compared as doubles.
 */
public final class AtLeastPredicate implements app.function.Predicate {
    private final Number bound;

    public AtLeastPredicate(final Number bound) {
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
        // Non-Number arguments throw ClassCastException.
        return NumberOps.numberEquals(this.bound, (Number) n);
    }
}
