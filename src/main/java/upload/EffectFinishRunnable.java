/*
 * Main-thread step that reports success with the given effect URL instead of the upload URL, plus
 * the file's hex MD5 and the upload response's headers.
 */
package upload;

import okhttp3.Response;

public class EffectFinishRunnable implements Runnable {
    public final UploadProgressListener listener;
    public final String effectUrl;
    public final Response response;

    public EffectFinishRunnable(UploadProgressListener listener, String effectUrl, Response response) {
        this.listener = listener;
        this.effectUrl = effectUrl;
        this.response = response;
    }

    @Override
    public void run() {
        listener.tokenCallback.callback.onSuccess(effectUrl, listener.fileModel.realMd5, response.headers());
    }
}
