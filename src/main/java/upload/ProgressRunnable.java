/*
 * Carries one progress snapshot to the main thread and passes the uploaded count and total
 * unchanged to the callback's onProgress.
 */
package upload;

public class ProgressRunnable implements Runnable {
    public final UploadProgressListener listener;
    public final long progress;
    public final long total;

    public ProgressRunnable(UploadProgressListener listener, long progress, long total) {
        this.listener = listener;
        this.progress = progress;
        this.total = total;
    }

    @Override
    public void run() {
        listener.tokenCallback.callback.onProgress(progress, total);
    }
}
