package annotation;

/** Called on the main thread. */
public @interface MainThread {
}
