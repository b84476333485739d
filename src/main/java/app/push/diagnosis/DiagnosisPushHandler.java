/*
 * Turns diagnosis push messages into log uploads and reports each upload's outcome through
 * TrackPushUploader. registerPushListener adds a PushReceiver whose onMessageClicked feeds
 * dispatchDiagnosis. Messages of type "diagnosis" go to handleDiagnosisMessage, which uploads
 * either the single file named in client_config or, for the client_log command, the local logs.
 * Each upload carries a listener from createUploadListener that reports status, task id and
 * content, and confirms the fetch only for local-log uploads.
 */
package app.push.diagnosis;

import android.content.Context;
import android.text.TextUtils;

import com.quavatro.ikpush.loguploader.entity.FileConfigModel;
import com.quavatro.ikpush.loguploader.log.TrackPushUploader;
import com.quavatro.ingkee.log.upload.manager.IKLogUploadManager;
import com.quavatro.ingkee.log.upload.manager.LogUploadListener;

import app.push.PushFacade;
import app.push.PushReceiver;

import java.util.concurrent.CopyOnWriteArraySet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonParser;

import function.Maybe;

import org.json.JSONObject;

import json.JsonBuilder;

/**
 * 诊断推送消息处理
 */
public class DiagnosisPushHandler {

    public static final String DIAGNOSIS_TYPE = "diagnosis";

    public static final String KEY_TYPE = "type";
    public static final String KEY_CLIENT_CONFIG = "client_config";
    public static final String KEY_CMD = "cmd";
    public static final String KEY_TASK_ID = "taskid";

    public static final String CLIENT_LOG_CMD = "client_log";

    public static final String BUS_BUFFER_TYPE = "bus_buf";

    public static final String STATUS_OK = "0";
    public static final String STATUS_ERROR = "1";

    public static void onPushMessage(JSONObject msg) {
        dispatchDiagnosis(msg);
    }

    public static void dispatchDiagnosis(@Nullable JSONObject body) {
        if (body == null) {
            return;
        }

        // optString returns an empty string for a missing key, so a message without a type fails
        // the equality test and is ignored.
        String type = body.optString(KEY_TYPE);
        if (TextUtils.equals(DIAGNOSIS_TYPE, type)) {
            // 诊断 收到推送
            handleDiagnosisMessage(body);
        }
    }

    public static void handleDiagnosisMessage(JSONObject body) {
        String config = body.optString(KEY_CLIENT_CONFIG);
        String taskId = body.optString(KEY_TASK_ID);

        // A non-empty client_config takes precedence, and cmd is not read at all in that case.
        if (!TextUtils.isEmpty(config)) {
            uploadConfigLog(taskId, config);
        } else {
            String cmd = body.optString(KEY_CMD);
            if (TextUtils.equals(cmd, CLIENT_LOG_CMD)) {
                uploadLocalLog(taskId);
            }
        }
    }

    public static void registerPushListener() {
        PushFacade.getInstance().addObserver(new PushReceiver() {

            @Override
            public void onRegisterResult(@NonNull Context context, int channelId, @NonNull String s) {
            }

            @Override
            public void onMessageClicked(@NonNull Context context, int channelId, @NonNull JSONObject jsonObject) {
                onPushMessage(jsonObject);
            }

            @Override
            public boolean onMessage(@NonNull Context context, int channelId, @NonNull JSONObject jsonObject) {
                // Returns false without dispatching, so only clicked messages start a diagnosis
                // upload.
                return false;
            }
        });
    }

    public static void uploadLocalLog(String taskId) {
        IKLogUploadManager.getInstance()
                .upload(createUploadListener(taskId, true));
    }

    public static void uploadConfigLog(String taskId, String config) {
        // The path is kept only when the parsed config has a category whose action is exactly
        // "upload" and whose path is non-empty; otherwise the method returns without uploading or
        // reporting.
        Maybe<FileConfigModel> model = Maybe.of(JsonParser.fromJson(config, FileConfigModel.class));
        Maybe<String> fetch = model.map(m -> m.category)
                .filter(category -> category != null
                        && TextUtils.equals(category.action, "upload")
                        && !TextUtils.isEmpty(category.path))
                .map(category -> category.path);

        if (!fetch.isPresent()) {
            return;
        }

        CopyOnWriteArraySet<String> logFiles = new CopyOnWriteArraySet<>();
        logFiles.add(fetch.get());

        IKLogUploadManager.getInstance()
                .upload(logFiles, createUploadListener(taskId, false));
    }

    /**
     * needConfirm is true only when called from uploadLocalLog, so config-file uploads are never
     * confirmed.
     */
    public static LogUploadListener createUploadListener(String taskId, boolean needConfirm) {
        return new LogUploadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long progress, long total) {

            }

            private String nowTaskId() {
                // An empty taskId is replaced by the current wall-clock milliseconds at report
                // time, so every report carries some task id.
                return TextUtils.isEmpty(taskId) ? String.valueOf(System.currentTimeMillis()) : taskId;
            }

            @Override
            public void onSuccess(String content) {
                report(true, nowTaskId(), content);

                // 是否确认日志
                if (needConfirm) {
                    // confirmFetchResult receives the same content string that was just reported.
                    IKLogUploadManager.getInstance().confirmFetchResult(content);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // On failure, the reported content is a JSON object holding errorCode and errorMsg
                // instead of uploader content.
                JsonBuilder json = new JsonBuilder();
                json.put("errorCode", errorCode);
                json.put("errorMsg", message);

                report(false, nowTaskId(), json.toString());
            }

            private void report(boolean success, String nowTaskId, String content) {
                JsonBuilder json = new JsonBuilder();
                // "0" marks success and "1" marks failure.
                json.put("status", success ? STATUS_OK : STATUS_ERROR);
                json.put("taskid", nowTaskId);
                json.put("content", content);

                TrackPushUploader.trackPushResult(json.toString());
            }
        };
    }
}
