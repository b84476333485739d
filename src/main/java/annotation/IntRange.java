package annotation;

/** The value is at least {@code from}. */
public @interface IntRange {
    long from();
}
