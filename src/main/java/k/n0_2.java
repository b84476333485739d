package k;

/** The value may be null (like Nullable). */
public @interface n0_2 {
}
