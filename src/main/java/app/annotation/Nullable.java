package app.annotation;

/** The value may be null. */
public @interface Nullable {
}
