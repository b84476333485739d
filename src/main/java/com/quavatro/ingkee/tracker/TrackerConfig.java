package com.quavatro.ingkee.tracker;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * What the host gives the tracker: identity, upload target and limits. getBiz, getMdPath and
 * getExceptedSingleFileSize have defaults (no biz prefix, no path, the 4 MiB file limit).
 */
public interface TrackerConfig {
    boolean isDebuggable();

    String getUid();

    String getSmid();

    String getLogId();

    String getCv();

    String getCC();

    String getDevi();

    String getOaid();

    String getNdid();

    String getSourceInfo();

    String getLc();

    String getUploadUrl();

    OkHttpClient getOkHttpClient();

    HashMap<String, String> getExtras();

    /** Seconds between batch sends; 0 or less means TrackerConstants.DEFAULT_RETRY_INTERVAL. */
    int getRetryInterval();

    /**
     * Implementations need not override these three; returning "" keeps the defaults documented
     * above.
     */
    default String getBiz() {
        return "";
    }

    default String getMdPath() {
        return "";
    }

    default long getExceptedSingleFileSize() {
        return TrackerConstants.DEFAULT_SINGLE_FILE_SIZE_LIMIT;
    }
}
