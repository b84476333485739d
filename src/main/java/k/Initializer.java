package k;

/** The method initialises the object's state. */
public @interface Initializer {
}
