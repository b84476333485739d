/*
 * Sends auto-track messages to IKLog under the AutoTrack tag unless a tag is given; warnings and
 * errors are passed on even when isDebug is false.
 */
package com.quavatro.ingkee.autotrack.utils;

import com.quavatro.ingkee.autotrack.AutoTrackConstants;
import com.quavatro.ingkee.logger.IKLog;

/** Auto-track log: info, debug and stack traces only while AutoTrackConstants.isDebug. */
public class AutoTrackLogger {
    public static final String TAG = "AutoTrack";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (AutoTrackConstants.isDebug) {
            IKLog.i(tag, msg);
        }
    }

    public static void d(String msg) {
        if (AutoTrackConstants.isDebug) {
            IKLog.d(TAG, msg);
        }
    }

    /**
     * Not gated on isDebug, so warnings always reach IKLog and its own level filter.
     */
    public static void w(String msg) {
        IKLog.w(TAG, msg);
    }

    public static void e(String msg) {
        IKLog.e(TAG, msg);
    }

    public static void printStackTrace(Throwable tr) {
        if (AutoTrackConstants.isDebug) {
            // Stack traces go out at WARN level.
            IKLog.w(TAG, tr);
        }
    }
}
