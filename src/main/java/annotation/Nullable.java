package annotation;

/** The value may be null. */
public @interface Nullable {
}
