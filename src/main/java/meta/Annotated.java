package meta;

/** Marker on a type; no elements. */
public @interface Annotated {
}
