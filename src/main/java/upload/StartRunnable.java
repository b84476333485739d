/*
 * Relays the upload's start to the callback's onStart once posted on the main handler.
 */
package upload;

public class StartRunnable implements Runnable {
    public final UploadProgressListener listener;

    public StartRunnable(UploadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.tokenCallback.callback.onStart();
    }
}
