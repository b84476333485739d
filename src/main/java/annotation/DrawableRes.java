package annotation;

/** The value is a drawable resource id. */
public @interface DrawableRes {
}
