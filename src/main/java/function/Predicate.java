/*
 * Boolean test with and, or and negate defaults whose combining logic lives in PredicateOps.
 */
package function;

/**
 * Boolean test on one value.
 */
public interface Predicate<T> {

    boolean test(T t);

    default Predicate<T> and(Predicate<? super T> other) {
        return PredicateOps.and(this, other);
    }

    default Predicate<T> or(Predicate<? super T> other) {
        return PredicateOps.or(this, other);
    }

    default Predicate<T> negate() {
        return PredicateOps.negate(this);
    }
}
