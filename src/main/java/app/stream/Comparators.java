/*
 * Builds Comparator objects that order values by a key taken with a function.Function, one factory
 * per key type. Each factory passes the key function to Preconditions.checkNotNull, then returns a
 * lambda that applies the key to both arguments and compares the two results with the matching
 * library comparison.
 */
package app.stream;

import java.util.Comparator;

public class Comparators {
    public static <T> Comparator<T> comparingInt(final function.Function<T, Integer> key) {
        function.Preconditions.checkNotNull(key);
        return (o1, o2) -> {
            // The Integer result is unboxed into int here, so a key function that returns null
            // makes compare throw NullPointerException; the long, float and double versions unbox
            // the same way.
            final int a = key.apply(o1);
            final int b = key.apply(o2);
            return Integer.compare(a, b);
        };
    }

    public static <T> Comparator<T> comparingLong(final function.Function<T, Long> key) {
        function.Preconditions.checkNotNull(key);
        return (o1, o2) -> {
            final long a = key.apply(o1);
            final long b = key.apply(o2);
            return Long.compare(a, b);
        };
    }

    public static <T> Comparator<T> comparingFloat(final function.Function<T, Float> key) {
        function.Preconditions.checkNotNull(key);
        return (o1, o2) -> {
            final float a = key.apply(o1);
            final float b = key.apply(o2);
            // Float.compare puts NaN above every other value and -0.0f below 0.0f, so keys 1.0f
            // and NaN compare as -1.
            return Float.compare(a, b);
        };
    }

    public static <T> Comparator<T> comparingDouble(final function.Function<T, Double> key) {
        function.Preconditions.checkNotNull(key);
        return (o1, o2) -> {
            final double a = key.apply(o1);
            final double b = key.apply(o2);
            return Double.compare(a, b);
        };
    }

    public static <T> Comparator<T> comparingString(final function.Function<T, String> key) {
        function.Preconditions.checkNotNull(key);
        return (o1, o2) -> {
            final String a = key.apply(o1);
            final String b = key.apply(o2);
            // Natural String order goes by UTF-16 char values, so "B" sorts before "a".
            return a.compareTo(b);
        };
    }

    public static <T> Comparator<T> comparingStringIgnoreCase(final function.Function<T, String> key) {
        function.Preconditions.checkNotNull(key);
        return (o1, o2) -> {
            final String a = key.apply(o1);
            final String b = key.apply(o2);
            // Case is folded first, so "B" and "b" compare as 0 and "a" sorts before "B".
            return a.compareToIgnoreCase(b);
        };
    }
}
