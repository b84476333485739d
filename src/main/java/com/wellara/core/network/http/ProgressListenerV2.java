package com.wellara.core.network.http;

import okhttp3.Response;

import androidx.annotation.NonNull;

/**
 * 传输进度回调
 */
@Deprecated
public interface ProgressListenerV2 extends Progressive {

    /**
     * Deprecated; onFinished passes the Response but not the trace id.
     */
    void onStart();

    void onFinished(@NonNull Response response);

    void onFailure(int code, @NonNull String message);

}
