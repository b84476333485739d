package annotation;

/** The value is never null. */
public @interface NonNull {
}
