package k;

/** The value may be null. */
public @interface Nullable {
}
