/*
 * Holds shared constants for the tracker library: byte-size units and the default per-file size
 * limit, a retry interval, deprecated queue and network-state values, and the string names of log
 * types. All members are static finals, so they are compile-time values that other classes read
 * directly.
 */
package com.quavatro.ingkee.tracker;

import androidx.annotation.RestrictTo;

public class TrackerConstants {
    public static final String TAG = "IKTracker";

    /**
     * 文件大小单位
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final long SIZE_KB = 1024;
    /**
     * SIZE_MB is 1024 * 1024 = 1,048,576 bytes, so the single-file limit below works out to 4 *
     * 1,048,576 = 4,194,304 bytes.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final long SIZE_MB = SIZE_KB * 1024;

    /**
     * 单个文件大小上限
     */
    public static final long DEFAULT_SINGLE_FILE_SIZE_LIMIT = SIZE_MB * 4;

    /**
     * 日志队列中保留最大条数
     */
    @Deprecated
    public static final int MAX_COUNT_RETAIN_IN_QUEUE = 400;


    /**
     * 默认重试时间间隔
     */
    public static final int DEFAULT_RETRY_INTERVAL = 20;

    public static final String encodedPrimaryChars = "\u4e6c\u4e75\u4e16\u4e4a\u4e71\u4e50\u4e4d\u4e19\u4e12\u4e06\u4e44\u4e46\u4e76\u4e5a\u4e6f\u4e66\u4e4d\u4e13\u4e6e\u4e61\u4e4c\u4e58\u4e69";
    public static final String encodedSecondaryChars = "\u4e4e\u4e4e\u4e4e\u4e4e\u4e4e\u4e4e\u4e4e\u4e53\u4e48\u4e55\u4e41\u4e53\u4e48\u4e55\u4e41\u4e53\u4e48\u4e53\u4e55\u4e53\u4e48\u4e53\u4e48";

    /**
     * 网络状态常量
     */
    @Deprecated
    public static final int UNKNOWN = 0;
    @Deprecated
    public static final int NONE = 1;
    @Deprecated
    public static final int CMWAP = 2;
    @Deprecated
    public static final int CTWAP = 3;
    @Deprecated
    public static final String CMWAP_PROXY = "10.0.0.172";
    @Deprecated
    public static final int TYPE_2G = 4;
    @Deprecated
    public static final int TYPE_3G = 5;
    @Deprecated
    public static final int WIFI = 6;
    @Deprecated
    public static final int WIRED = 7;

    /**
     * log类型
     */
    public static final String LOG_TYPE_BASE = "basic";
    /**
     * Each log type is a distinct lowercase word, so these values can be compared or written out
     * as plain strings.
     */
    public static final String LOG_TYPE_PAGE = "visit";
    public static final String LOG_TYPE_CLICK = "click";
    public static final String LOG_TYPE_ACTION = "action";
    public static final String LOG_TYPE_QUALITY = "quality";
    public static final String LOG_TYPE_BATCH = "batch";
    public static final String LOG_TYPE_OTHER = "other";
}
