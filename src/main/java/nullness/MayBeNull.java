package nullness;

/** The value may be null. */
public @interface MayBeNull {
}
