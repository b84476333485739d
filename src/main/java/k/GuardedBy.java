package k;

/** Access only while holding the named lock. */
public @interface GuardedBy {
    String value();
}
