package k;

/** Needs the given Android API level. */
public @interface RequiresApi {
    int api();
}
