/*
 * Reports code 1005 "Upload Error" on the main thread after the file PUT fails, whatever code the
 * network layer gave.
 */
package upload;

public class UploadErrorRunnable implements Runnable {
    public final UploadProgressListener listener;

    public UploadErrorRunnable(UploadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.tokenCallback.callback.onFailure(1005, "Upload Error");
    }
}
