package com.wellara.core.network.api;

import com.wellara.core.network.http.Progressive;

import okhttp3.Response;

import androidx.annotation.NonNull;

/**
 * 传输进度回调, 结束时回调traceId和Response
 */
public interface ProgressListenerV3 extends Progressive {

    /**
     * Called once before any progress is reported; onFinished and onFailure then receive the
     * trace id and outcome.
     */
    void onStart();

    void onFinished(@NonNull String traceId, @NonNull Response response);

    void onFailure(int code, @NonNull String message);
}
