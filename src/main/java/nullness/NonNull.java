package nullness;

/** The value is never null. */
public @interface NonNull {
}
