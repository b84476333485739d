/*
 * Tests an object, taken as a number, against a fixed bound through NumberOps, and builds and, or
 * and not combinations through PredicateOps with itself as the first operand.
 */
package app.stream;

import function.Predicate;
import function.PredicateOps;

public final class LessOrEqualPredicate implements Predicate {
    private final Number value;

    public LessOrEqualPredicate(Number value) {
        this.value = value;
    }

    @Override
    public Predicate and(Predicate predicate) {
        return PredicateOps.and(this, predicate);
    }

    @Override
    public Predicate or(Predicate predicate) {
        return PredicateOps.or(this, predicate);
    }

    @Override
    public Predicate negate() {
        return PredicateOps.not(this);
    }

    @Override
    public boolean test(Object p) {
        // The cast throws ClassCastException for any non-Number argument; the stored bound goes
        // first, the tested value second.
        return NumberOps.lessOrEqual(value, (Number) p);
    }
}
