package k;

/** Visible for tests only (like VisibleForTesting). */
public @interface d1_2 {
}
