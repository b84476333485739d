package annotation;

/** The value is a style resource id. */
public @interface StyleRes {
}
