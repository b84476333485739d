package k;

/** The value is at least {@code from} (like FloatRange). */
public @interface v_2 {
    double from();
}
