/*
 * Sends log messages to IKLog under one shared tag, with one static method per level.
 */
package com.wellara.core.network.utils;

import com.quavatro.ingkee.logger.IKLog;

public class NetworkLogger {

    public static final String TAG = "IKBaseNetwork";

    public static void i(String message) {
        IKLog.i(TAG, message);
    }

    /**
     * v logs at info level, since it calls IKLog.i just as i does.
     */
    public static void v(String message) {
        IKLog.i(TAG, message);
    }

    public static void w(String message) {
        IKLog.w(TAG, message);
    }

    public static void d(String message) {
        IKLog.d(TAG, message);
    }

    public static void e(String message) {
        IKLog.e(TAG, message);
    }
}
