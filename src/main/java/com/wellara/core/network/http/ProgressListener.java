package com.wellara.core.network.http;

import androidx.annotation.NonNull;

/**
 * 传输进度回调
 */
@Deprecated
public interface ProgressListener extends Progressive {

    /**
     * Deprecated; onFinished gives no trace id or Response, so callers cannot tell which
     * transfer ended.
     */
    void onStart();

    void onFinished();

    void onFailure(int code, @NonNull String message);

}
