package com.wellara.core.network.api;

import okhttp3.Headers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 成功回调使用Headers作为响应头参数
 */
public interface NetworkCallbackV2<T> {
    /**
     * 带有请求响应头的回调
     */
    void onSuccess(@NonNull String traceId, @NonNull Headers header, @NonNull T data);

    /**
     * 请求失败的回调
     */
    void onFailure(int code, @NonNull String message, @Nullable Throwable throwable);
}
