package k;

/** The value is never null. */
public @interface NonNull {
}
