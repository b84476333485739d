package k;

/** Called on a worker thread (like WorkerThread). */
public @interface e1_2 {
}
