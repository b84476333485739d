package upload;

import okhttp3.Headers;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Every method is invoked by posting to the main looper. Failure codes are 1001 no file, 1002
 * empty path, 1004 token, 1005 upload, 1006 no config.
 */
public interface UploadCallback {
    /**
     * 上传成功的回调
     *
     * @param url     文件上传成功后返回的 Url
     * @param md5     文件的 md5 值
     * @param headers 文件上传成功后返回的 Header
     */
    @MainThread
    void onSuccess(@NonNull String url, @Nullable String md5, @Nullable Headers headers);

    /**
     * 上传失败的回调
     *
     * @param statCode 错误码
     * @param desc     错误信息
     */
    @MainThread
    void onFailure(int statCode, @NonNull String desc);

    /**
     * 上传进度的回调
     *
     * @param progress 文件上传到服务器的进度
     * @param total    文件的大小
     */
    @MainThread
    void onProgress(long progress, long total);

    /**
     * 当文件上传开始的回调方法
     */
    @MainThread
    void onStart();
}
