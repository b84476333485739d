package k;

/** The value is at least {@code from} (like IntRange). */
public @interface d0_2 {
    long from();
}
