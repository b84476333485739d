package k;

/** Needs the given Android API level (like RequiresApi). */
public @interface s0_2 {
    int api();
}
