package annotation;

/** The value is an animator resource id. */
public @interface AnimatorRes {
}
