package k;

/** Called on the main thread (like MainThread). */
public @interface i0_2 {
}
