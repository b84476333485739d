package k;

/** Access only while holding the named lock (like GuardedBy). */
public @interface z_2 {
    String value();
}
