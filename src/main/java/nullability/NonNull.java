package nullability;

/** The value is never null. */
public @interface NonNull {
}
