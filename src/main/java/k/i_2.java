package k;

/** Overrides must call super (like CallSuper). */
public @interface i_2 {
}
