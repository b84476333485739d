package k;

/** The value is never null (like NonNull). */
public @interface l0_2 {
}
