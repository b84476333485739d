package k;

/** May be called on any thread (like AnyThread). */
public @interface d_2 {
}
