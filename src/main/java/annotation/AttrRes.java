package annotation;

/** The value is an attribute resource id. */
public @interface AttrRes {
}
