/*
 * Receives the PUT's lifecycle events from the network layer and forwards each to the
 * UploadCallback by posting a runnable on the uploader's main handler. Each method does nothing
 * when the callback is null.
 */
package upload;

import com.wellara.core.network.http.ProgressListenerV2;
import com.quavatro.ingkee.file.upload.model.UploadFileModel;

import okhttp3.Response;

import androidx.annotation.NonNull;

public class UploadProgressListener implements ProgressListenerV2 {

    public final UploadFileModel fileModel;
    public final TokenCallback tokenCallback;

    public UploadProgressListener(TokenCallback tokenCallback, UploadFileModel fileModel) {
        this.tokenCallback = tokenCallback;
        this.fileModel = fileModel;
    }

    @Override
    public void onFailure(int statCode, @NonNull String desc) {
        // statCode and desc are not passed on; the callback gets 1005 "Upload Error".
        if (tokenCallback.callback != null) {
            FileUploader.getHandler(tokenCallback.uploader).post(new UploadErrorRunnable(this));
        }
    }

    @Override
    public void onFinished(@NonNull Response response) {
        if (tokenCallback.callback == null) return;

        // A non-null effect_url is reported as the result URL in place of uploadUrlEntity.url;
        // both paths pass realMd5 and the response headers.
        if (fileModel != null && fileModel.uploadUrlEntity != null && fileModel.uploadUrlEntity.effect_url != null) {
            FileUploader.getHandler(tokenCallback.uploader).post(new EffectFinishRunnable(this, fileModel.uploadUrlEntity.effect_url, response));
        } else {
            FileUploader.getHandler(tokenCallback.uploader).post(new FinishRunnable(this, response));
        }
    }

    @Override
    public void onProgress(long progress, long total, boolean isFinish, int code) {
        // isFinish and code are ignored; only the two counts are passed on.
        if (tokenCallback.callback != null) {
            FileUploader.getHandler(tokenCallback.uploader).post(new ProgressRunnable(this, progress, total));
        }
    }

    @Override
    public void onStart() {
        if (tokenCallback.callback != null) {
            FileUploader.getHandler(tokenCallback.uploader).post(new StartRunnable(this));
        }
    }
}
