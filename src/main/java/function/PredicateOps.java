/*
 * Static helpers that build composed Predicate lambdas; each result keeps no state of its own and
 * calls self, and other, again on every test.
 */
package function;

/**
 * Shared bodies of Predicate.and, or and negate; and/or short-circuit like && and ||.
 */
public final class PredicateOps {

    private PredicateOps() {
    }

    public static <T> Predicate<T> and(final Predicate<T> self, final Predicate<? super T> other) {
        Preconditions.checkNotNull(other);
        // other runs only when self returns true; when self returns false, other never sees t.
        return t -> self.test(t) && other.test(t);
    }

    public static <T> Predicate<T> or(final Predicate<T> self, final Predicate<? super T> other) {
        Preconditions.checkNotNull(other);
        // other runs only when self returns false.
        return t -> self.test(t) || other.test(t);
    }

    public static <T> Predicate<T> negate(final Predicate<T> self) {
        return t -> !self.test(t);
    }

    /**
     * Same as negate.
     */
    public static <T> Predicate<T> not(final Predicate<T> self) {
        return negate(self);
    }
}
