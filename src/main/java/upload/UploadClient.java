package upload;

import java.util.HashMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Process-wide entry point. setConfig must be called first, or every upload fails with 1006.
 */
public class UploadClient {

    public static final UploadClient INSTANCE = new UploadClient();

    public UploadConfig config;

    @NonNull
    public static UploadClient getInstance() {
        return INSTANCE;
    }

    /**
     * Init 配置方法
     *
     * @param config 配置实体类
     */
    public void setConfig(@NonNull UploadConfig config) {
        this.config = config;
    }

    @Nullable
    public UploadConfig getConfig() {
        return config;
    }

    /**
     * 文件上传的方法，以回调方式返回报错，成功或者进度
     * 建议使用的方法
     *
     * @param fileType 文件类型
     * @param filePath 文件路径
     * @param callback 回调方法
     */
    public void upload(@NonNull String fileType, @NonNull String filePath, @Nullable UploadCallback callback) {
        // Each call uses a new FileUploader, but all of them share CommonParams and the same
        // config.
        FileUploader fileUploader = new FileUploader();
        // A null task map and null headers mean the task is generated and no extra common params
        // are added.
        fileUploader.uploadWithHeaders(fileType, filePath, null, null, "", callback);
    }

    /**
     * 通过Params方式上传的方法，以回调方式返回报错，成功或者进度
     *
     * @param fileType 文件类型
     * @param filePath 文件路径
     * @param task     文件上传相对路径的task
     * @param callback 回调方法
     */

    public void uploadWithParams(@NonNull String fileType, @NonNull String filePath, @Nullable HashMap<String, String> task, @Nullable UploadCallback callback) {
        FileUploader fileUploader = new FileUploader();
        fileUploader.uploadWithHeaders(fileType, filePath, task, null, "", callback);
    }

    /**
     * @param fileType     文件类型
     * @param filePath     文件路径
     * @param task         文件上传相对路径的task
     * @param commonHeader 文件上传需要添加的commonparams
     * @param callback     回调方法
     */
    public void uploadWithHeadersCallback(@NonNull String fileType, @NonNull String filePath,
                                          @Nullable HashMap<String, String> task, @Nullable HashMap<String, String> commonHeader, @Nullable UploadCallback callback) {
        FileUploader fileUploader = new FileUploader();
        // commonHeader is merged into the shared CommonParams permanently, so it also affects
        // later uploads.
        fileUploader.uploadWithHeaders(fileType, filePath, task, commonHeader, "", callback);
    }

    /**
     * @param fileType 文件类型
     * @param filePath 文件路径
     * @param opt      操作类型
     * @param callback 回调方法
     */
    public void uploadWithOption(@NonNull String fileType, @NonNull String filePath, @Nullable String opt, @Nullable UploadCallback callback) {
        FileUploader fileUploader = new FileUploader();
        // A null opt is sent as "".
        fileUploader.uploadWithHeaders(fileType, filePath, null, null, opt, callback);
    }


    /**
     * 文件上传的方法，以回调方式返回报错，成功或者进度
     *
     * @param fileType 文件类型
     * @param filePath 文件路径
     * @param listener 回调方法
     * @deprecated Use {@link #upload(String, String, UploadCallback)}
     */
    @Deprecated
    public void uploadLegacy(@NonNull String fileType, @NonNull String filePath, @Nullable UploadListener listener) {
        FileUploader fileUploader = new FileUploader();
        fileUploader.uploadWithHeadersLegacy(fileType, filePath, null, null, "",listener);
    }

    /**
     * 通过Params方式上传的方法，以回调方式返回报错，成功或者进度
     *
     * @param fileType 文件类型
     * @param filePath 文件路径
     * @param task     文件上传相对路径的task
     * @param listener 回调方法
     * @deprecated Use {@link #uploadWithParams(String, String, HashMap, UploadCallback)}
     */

    @Deprecated
    public void uploadWithParamsLegacyListener(@NonNull String fileType, @NonNull String filePath, @Nullable HashMap<String, String> task, @Nullable UploadListener listener) {
        FileUploader fileUploader = new FileUploader();
        fileUploader.uploadWithHeadersLegacy(fileType, filePath, task, null, "",listener);
    }

    /**
     * @param fileType     文件类型
     * @param filePath     文件路径
     * @param task         文件上传相对路径的task
     * @param commonHeader 文件上传需要添加的commonparams
     * @param listener     回调方法
     * @deprecated Use {@link #uploadWithHeadersCallback(String, String, HashMap, HashMap, UploadCallback)}
     */
    @Deprecated
    public void uploadWithHeadersListener(@NonNull String fileType, @NonNull String filePath,
                                          @Nullable HashMap<String, String> task, @Nullable HashMap<String, String> commonHeader, @Nullable UploadListener listener) {
        FileUploader fileUploader = new FileUploader();
        fileUploader.uploadWithHeadersLegacy(fileType, filePath, task, commonHeader, "", listener);
    }

    /**
     * @param fileType 文件类型
     * @param filePath 文件路径
     * @param opt      操作类型
     * @param listener 回调方法
     * @deprecated Use {@link #uploadWithOption(String, String, String, UploadCallback)}
     */
    @Deprecated
    public void uploadWithOptionListener(@NonNull String fileType, @NonNull String filePath, @Nullable String opt, @Nullable UploadListener listener) {
        FileUploader fileUploader = new FileUploader();
        fileUploader.uploadWithHeadersLegacy(fileType, filePath, null, null, opt, listener);
    }
}
