package annotation;

/** Needs the given Android API level. */
public @interface RequiresApi {
    int value();
}
