package callback;

/**
 * Receives one asynchronous result.
 */
public interface ResultListener<T> {
    /**
     * Only a result comes through here; failures are not reported by this interface.
     */
    void accept(T result);
}
