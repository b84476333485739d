package app.stream;

/**
 * Predicate on Numbers that holds when the argument is strictly below bound, compared as doubles.
 */
public final class LessThanPredicate implements app.function.Predicate {
    private final Number bound;

    public LessThanPredicate(final Number bound) {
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
        // A non-Number argument throws ClassCastException and a null one throws
        // NullPointerException.
        return NumberOps.lessThan(this.bound, (Number) n);
    }
}
