/*
 * Supplies the Android context, endpoint URLs and business name that IKLogUploadManager reads;
 * init rejects a null context or an empty status-query or result-update URL.
 */
package com.quavatro.ingkee.log.upload.manager;

import android.content.Context;

import androidx.annotation.NonNull;

public interface LogUploadConfig {

    @NonNull
    Context getContext();

    @NonNull
    String getTokenUrl();

    @NonNull
    String getStatusQueryUrl();

    @NonNull
    String getResultUpdateUrl();

    /**
     * @deprecated 已废弃
     */
    @Deprecated
    @NonNull
    String getBizName();

    /**
     * @deprecated 已废弃
     */
    @Deprecated
    String getUid();

}
