package upload;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Provided by the app through UploadClient.setConfig. The app id prefixes generated tasks, and the
 * uid is sent both in the query and in the request model.
 */
public interface UploadConfig {
    /**
     * 获取一般情况下的Key
     */
    @NonNull
    String getAppId();

    /**
     * 获取请求 Token 使用的 URL
     */
    @NonNull
    String getTokenUrl();

    /**
     * 获取当前登录的 Key ，一般情况下，获取 Token 需要提交该字段
     */
    @NonNull
    String getUid();

    @Deprecated
    String getBizName();

    /**
     * 获取当前 Context 信息
     */
    @Nullable
    @Deprecated
    Context getContext();
}
