package k;

/** The method's result is safe to use as is. */
public @interface SafeResult {
}
