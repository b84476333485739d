package support;

/** Visible for tests only. */
public @interface VisibleForTesting {
}
