package callback;

/**
 * The app's push callback, handed to the push SDK through SdkInitializer.setCallback.
 */
public interface Callback<T> {
    /**
     * Receives one result of type T from the push SDK.
     */
    void onResult(T result);
}
