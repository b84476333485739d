/*
 * Main-thread step that reports success with the server-issued upload URL, the file's hex MD5 and
 * the headers of the upload response.
 */
package upload;

import okhttp3.Response;

public class FinishRunnable implements Runnable {
    public final UploadProgressListener listener;
    public final Response response;

    public FinishRunnable(UploadProgressListener listener, Response response) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        listener.tokenCallback.callback.onSuccess(listener.fileModel.uploadUrlEntity.url, listener.fileModel.realMd5, response.headers());
    }
}
