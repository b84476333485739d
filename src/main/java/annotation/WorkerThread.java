package annotation;

/** Called on a worker thread. */
public @interface WorkerThread {
}
