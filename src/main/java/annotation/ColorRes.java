package annotation;

/** The value is a color resource id. */
public @interface ColorRes {
}
