/*
 * Starts an upload in two stages: startUpload checks the config and file, computes checksums and a
 * task path, and posts a token request whose URL carries the shared CommonParams, after which
 * TokenCallback continues with the server's answer. The legacy methods wrap an UploadListener in
 * an UploadCallback, and every public entry point here ends in startUpload. Early failures go
 * through the main-looper handler, which TokenCallback and UploadProgressListener also reach via
 * getHandler, so callbacks arrive on the main thread.
 */
package upload;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import app.digest.Md5Utils;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.quavatro.ingkee.file.upload.model.ReqUploadUrlModel;
import com.quavatro.ingkee.file.upload.model.ReqUploadUrlParamEntity;
import com.quavatro.ingkee.file.upload.model.UploadFileModel;
import com.quavatro.ingkee.file.upload.model.UploadUrlResultEntity;

import okhttp3.Headers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {

    /**
     * Bound to the main looper, so posted runnables run on the main thread whichever thread starts
     * the upload.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static accessor through which TokenCallback and UploadProgressListener post their results
     * onto this uploader's handler.
     */
    public static Handler getHandler(FileUploader uploader) {
        return uploader.mainHandler;
    }

    /**
     * @param bizType  上传的文件类型
     * @param filePath 文件路径
     * @param task     上传的参数，其中的 task 可以为空，如果不传，就系统自己指定一个
     * @param header   自定义 commonparams
     * @param listener 上传得回调监听
     * @deprecated Use {@link #uploadWithHeaders(String, String, HashMap, HashMap, String, UploadCallback)}
     */
    @Deprecated
    public void uploadWithHeadersLegacy(String bizType, String filePath,
                                        HashMap<String, String> task,
                                        HashMap<String, String> header,
                                        String opt,
                                        UploadListener listener) {
        // Header entries are merged into the process-wide CommonParams and stay there for later
        // uploads; an existing key is overwritten.
        if (header != null) {
            CommonParams.getInstance().putParams(header);
        }
        uploadWithParamsLegacy(bizType, filePath, task, opt, listener);
    }

    /**
     * @param bizType  上传的文件类型
     * @param filePath 文件路径
     * @param params   上传得参数，这里面有一个 task，
     *                 这个可以为空，如果不传，就系统自己指定一个
     * @param listener 上传得回调监听
     */
    @Deprecated
    public void uploadWithParamsLegacy(String bizType, String filePath, HashMap<String, String> params, String opt, UploadListener listener) {
        // A null map gives an empty task, and a map with no "task" key gives null; startUpload
        // treats both as empty and generates a task.
        String task = params != null ? params.get("task") : "";
        uploadWithOptionLegacy(bizType, filePath, task, opt, listener);
    }

    /**
     * 上传的方法
     *
     * @param bizType  上传的文件类型
     * @param filePath 文件路径
     * @param task     上传的 task，
     *                 这个可以为空，如果不传，就系统自己指定一个
     * @param opt      上传的options
     * @param listener 上传得回调监听
     * @deprecated Use {@link #startUpload(String, String, String, String, UploadCallback)}
     */
    @Deprecated
    public void uploadWithOptionLegacy(String bizType, String filePath, String task, String opt, UploadListener listener) {
        UploadCallback callback = null;
        // A null listener leaves callback null, which each later stage checks before posting
        // anything, so the upload still runs without notifications.
        if (listener != null) {
            callback = new UploadCallback() {
                @Override
                public void onSuccess(@NonNull String fileUrl, @Nullable String md5, @Nullable Headers headers) {
                    listener.onSuccess(fileUrl, md5);
                }

                @Override
                public void onFailure(int statCode, @NonNull String desc) {
                    listener.onFailure(statCode, desc);
                }

                @Override
                public void onProgress(long currentSize, long totalSize) {
                    listener.onProgress(currentSize, totalSize);
                }

                @Override
                public void onStart() {
                    listener.onStart();
                }
            };
        }

        startUpload(bizType, filePath, task, opt, callback);
    }

    /**
     * @param bizType   上传的文件类型
     * @param filePath  文件路径
     * @param task      上传的参数，其中的 task 可以为空，如果不传，就系统自己指定一个
     * @param header    自定义 commonparams
     * @param opt       操作类型
     * @param listener  上传得回调监听
     */
    public void uploadWithHeaders(String bizType, String filePath,
                                  HashMap<String, String> task,
                                  HashMap<String, String> header,
                                  String opt,
                                  UploadCallback listener) {
        if (header != null) {
            CommonParams.getInstance().putParams(header);
        }
        // A null task map, or one with no "task" key, leads to the generated task path in
        // startUpload.
        startUpload(bizType, filePath, task != null ? task.get("task") : "", opt, listener);
    }

    /**
     * 上传的方法
     *
     * @param bizType  上传的文件类型
     * @param filePath 文件路径
     * @param task     上传的 task，
     *                 这个可以为空，如果不传，就系统自己指定一个
     * @param opt      上传的options
     * @param listener 上传得回调监听
     */
    public void startUpload(String bizType, String filePath, String task, String opt, UploadCallback listener) {
        // The config must already be set on the UploadClient singleton; it supplies the app id,
        // uid and token URL used below.
        final UploadConfig config = UploadClient.getInstance().getConfig();

        // Checks run in this order, config then path then file existence, and each failure posts
        // code 1006, 1002 or 1001 to the main handler and returns before any network work.
        if (config == null) {
            if (listener != null) {
                // Posting rather than calling directly keeps onFailure on the main thread, as the
                // UploadCallback annotations expect.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(1006, "config is null!");
                    }
                });
            }
            return;
        }

        if (TextUtils.isEmpty(filePath)) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(1002, "file path is empty!");
                    }
                });
            }
            return;
        }

        final File file = new File(filePath);
        if (!file.exists()) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(1001, "no such file!");
                    }
                });
            }

            return;
        }

        final ReqUploadUrlModel requestModel = new ReqUploadUrlModel();

        UploadFileModel model = new UploadFileModel();
        model.filePath = file.getAbsolutePath();
        model.type = bizType;
        model.length = file.length();
        // An empty or null task is replaced by the app id, a slash and the current millis, for
        // example app id "a1" at time 1234 gives "a1/1234".
        model.task = TextUtils.isEmpty(task) ?
                (config.getAppId() + "/" + System.currentTimeMillis()) : task;
        // A null opt becomes "" so the JSON field is still written as a string.
        model.opt = opt == null ? "" : opt;

        requestModel.uid = config.getUid();
        // Must run before serialization, because toJsonArray sends model.base64 as the "md5"
        // field; realMd5 is what the success callbacks report later.
        fillChecksums(model, file);

        ArrayList<UploadFileModel> modelList = new ArrayList<>();
        modelList.add(model);
        requestModel.entityList = modelList;

        HashMap<String, Object> bodyMap = new HashMap<>();
        // The one-element list is turned into JSON array text and parsed back as a
        // ReqUploadUrlParamEntity, which becomes the body's "resource" value.
        bodyMap.put("resource", JsonParser.fromJson(toJsonArray(requestModel.entityList).toString(), ReqUploadUrlParamEntity.class));

        BaseRequest request = new BaseRequest();

        // The uid must be stored before getParams is read so it appears in the token URL; it also
        // stays in the shared map afterwards.
        CommonParams.getInstance().putUid(config.getUid());
        // The query string is the token URL plus every non-null CommonParams entry; buildUrl
        // throws if the token URL is empty.
        request.reqUrl = buildUrl(config.getTokenUrl(), CommonParams.getInstance().getParams());
        request.reqType = IKNetworkManager.REQ_TYPE.POST;
        request.buildType = IKNetworkManager.BUILD_TYPE.TEXT;
        request.reqBody = bodyMap;

        BaseResponse<UploadUrlResultEntity> response = new BaseResponse<>(UploadUrlResultEntity.class);

        // The TokenCallback keeps this uploader for its handler, the listener, and requestModel,
        // whose single model it later fills with the server's upload URL.
        IKNetworkManager.getInstance().postAsyncHttp(request, response, new TokenCallback(this, listener, requestModel));
    }

    /**
     * Returns null only for a null or empty list; otherwise one object per model with type,
     * length, md5 holding the Base64 digest, task and opt.
     */
    private JSONArray toJsonArray(List<UploadFileModel> entities) {
        if (entities == null || entities.size() <= 0) return null;
        JSONArray resourceInfo = new JSONArray();
        for (UploadFileModel model : entities) {
            JSONObject itemInfo = new JSONObject();
            try {
                itemInfo.put("type", model.type);
                itemInfo.put("length", model.length);
                itemInfo.put("md5", model.base64);
                itemInfo.put("task", model.task);
                itemInfo.put("opt", model.opt);
                resourceInfo.put(itemInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resourceInfo;
    }

    /**
     * If the digest is null, neither realMd5 nor base64 is assigned here; otherwise realMd5 gets
     * the hex text and base64 the same bytes in Base64 without line breaks.
     */
    private void fillChecksums(UploadFileModel model, File file) {
        byte[] digestResult = Md5Utils.md5OfFile(file);
        if (digestResult != null) {
            model.realMd5 = Md5Utils.bytesToHex(digestResult);

            String base64String = "";
            try {
                base64String = Base64.encodeToString(digestResult, Base64.NO_WRAP);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            model.base64 = base64String;
        }
    }

    /**
     * Appends each entry as key=value, URL-encoding only the value in UTF-8, in each map's
     * iteration order. For example "/token" with uid 42 gives "/token?uid=42", and "/token?a=1"
     * gives "/token?a=1&uid=42".
     */
    private String buildUrl(String baseUrl, Map<String, String>... params) {
        if (TextUtils.isEmpty(baseUrl)) {
            throw new IllegalAccessError("URL为空");
        }
        StringBuffer sb = new StringBuffer();

        // If the base already has a query or ends in "?", nothing is added (the loop puts "&"
        // before each entry). Otherwise a "?" is added.
        if (Uri.parse(baseUrl).getQueryParameterNames().size() != 0) {
            sb.append(baseUrl);
        } else if (baseUrl.charAt(baseUrl.length() - 1) != '?') {
            sb.append(baseUrl + "?");
        } else {
            sb.append(baseUrl);
        }

        if (params != null) {
            for (Map<String, String> map : params) {
                if (map != null && map.size() > 0) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        // Entries with a null value are left out entirely, key included.
                        if (entry.getValue() == null) {
                            continue;
                        }
                        String key = entry.getKey();
                        String value = entry.getValue().toString();
                        // Adds a separator unless the buffer still ends in "?".
                        if (sb.lastIndexOf("?") != sb.length() - 1) {
                            sb.append("&");
                        }
                        try {
                            sb.append(key + "=" + URLEncoder.encode(value, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return sb.toString();
    }

}
