package af;

/** Marker on a type; no elements. */
public @interface j_2 {
}
