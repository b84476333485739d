package annotation;

/** The value is at least {@code from}. */
public @interface FloatRange {
    double from();
}
