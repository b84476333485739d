package markers;

/** Marker on a type; no elements. */
public @interface Flags {
}
