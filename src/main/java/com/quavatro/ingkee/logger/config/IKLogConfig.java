package com.quavatro.ingkee.logger.config;

import android.util.Log;

/**
 * Settings of {@link com.quavatro.ingkee.logger.IKLog}. A field left unset keeps the default
 * below.
 */
public class IKLogConfig {
    /** Business name; also the tag of messages logged without one. */
    public String bizName;
    /** Start of the log file names, {@code <namePreFix>_<yyyyMMdd>.log}; bizName when unset. */
    public String namePreFix;
    /** Directory of the log files; no files are written when it is empty. */
    public String logPath;
    /** Kept for callers; the logger writes straight to logPath and does not use it. */
    public String cachePath;
    /** Whether lines also go to logcat. */
    public boolean showLog = true;
    /** Lowest Android priority logged: 2 VERBOSE, 3 DEBUG, 4 INFO, 5 WARN, 6 ERROR. */
    public int logLevel = Log.VERBOSE;
    /** Size in bytes at which a day's file is rolled over to {@code .1}; 0 means no limit. */
    public long maxLogSize;
}
