/*
 * Singleton Predicate that accepts timeouts by delegating to
 * ConnectionTimeoutConfig.isValidTimeout. Its and, or and negate pass through to PredicateOps.
 */
package app.cache;

import function.Predicate;
import function.PredicateOps;

public final class IntRangePredicate implements Predicate<Integer> {
  /**
   * The private constructor makes INSTANCE the only instance.
   */
  private IntRangePredicate(){}
  public static final IntRangePredicate INSTANCE=new IntRangePredicate();

  @Override
  public Predicate and(Predicate other) {
    return PredicateOps.and(this, other);
  }

  @Override
  public Predicate or(Predicate other) {
    return PredicateOps.or(this, other);
  }

  @Override
  public Predicate negate() {
    return PredicateOps.negate(this);
  }

  @Override
  public final boolean test(Integer integer) {
    // A null argument throws when it is unboxed there.
    return ConnectionTimeoutConfig.isValidTimeout(integer);
  }
}
