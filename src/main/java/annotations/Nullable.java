package annotations;

/** The value may be null. */
public @interface Nullable {
}
