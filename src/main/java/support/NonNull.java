package support;

/** The value is never null. */
public @interface NonNull {
}
