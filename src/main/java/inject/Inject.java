package inject;

/** Marker on a type; no elements. */
public @interface Inject {
}
