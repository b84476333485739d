package nullability;

/** The value may be null. */
public @interface Nullable {
}
