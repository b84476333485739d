package annotations;

/** The value is never null. */
public @interface NotNull {
}
