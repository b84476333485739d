/*
 * Numeric helpers: factories for the bound-comparing predicate classes, plain arithmetic
 * overloads, and the comparison methods those predicates call. Each comparison converts both
 * numbers with doubleValue and uses Double.compare, so Integer and Double values compare by value.
 */
package app.stream;

public class NumberOps {
    public static <T extends Number> function.Predicate<Number> lessThanPredicate(final T bound) {
        return new LessThanPredicate(bound);
    }

    public static <T extends Number> function.Predicate<Number> lessOrEqualPredicate(final T bound) {
        // Builds a LessOrEqualPredicate, which tests the argument against bound.
        return new LessOrEqualPredicate(bound);
    }

    public static <T extends Number> function.Predicate<Number> greaterThanPredicate(final T bound) {
        return new GreaterThanPredicate(bound);
    }

    public static <T extends Number> function.Predicate<Number> greaterOrEqualPredicate(final T bound) {
        return new GreaterOrEqualPredicate(bound);
    }

    public static <T extends Number> function.Predicate<Number> equalToPredicate(final T bound) {
        // Builds an EqualToPredicate, whose test calls numberEquals.
        return new EqualToPredicate(bound);
    }

    /**
     * Long arithmetic wraps on overflow: Long.MAX_VALUE plus 1 gives Long.MIN_VALUE. The int
     * overloads wrap the same way.
     */
    public static long increment(final long i) {
        return i + 1L;
    }

    public static int increment(final int i) {
        return i + 1;
    }

    public static int decrement(final int i) {
        return i - 1;
    }

    public static long decrement(final long i) {
        return i - 1L;
    }

    public static int add(final int a, final int b) {
        return a + b;
    }

    public static long add(final long a, final long b) {
        return a + b;
    }

    public static float add(final float a, final float b) {
        return a + b;
    }

    public static String concat(final String a, final String b) {
        // String concatenation turns a null operand into "null", so concat(null, "x") gives
        // "nullx".
        return a + b;
    }

    public static double add(final double a, final double b) {
        return a + b;
    }

    public static boolean lessThan(final Number bound, final Number n) {
        // The tested value n is the first argument to Double.compare, so lessThan(5, 3) is true
        // because 3 is below 5.
        return Double.compare(n.doubleValue(), bound.doubleValue()) < 0;
    }

    public static boolean lessOrEqual(final Number bound, final Number n) {
        return Double.compare(n.doubleValue(), bound.doubleValue()) <= 0;
    }

    public static boolean greaterThan(final Number bound, final Number n) {
        return Double.compare(n.doubleValue(), bound.doubleValue()) > 0;
    }

    public static boolean greaterOrEqual(final Number bound, final Number n) {
        return Double.compare(n.doubleValue(), bound.doubleValue()) >= 0;
    }

    public static boolean numberEquals(final Number bound, final Number n) {
        // Double.compare treats NaN as equal to NaN and -0.0 as below 0.0, so numberEquals(0.0,
        // -0.0) is false while numberEquals(NaN, NaN) is true.
        return Double.compare(n.doubleValue(), bound.doubleValue()) == 0;
    }
}
