/*
 * Logs under one tag through IKLog. Debug and verbose messages go out only when Trackers holds a
 * config marked debuggable, while info, warning and error are always forwarded.
 */
package com.quavatro.ingkee.tracker.utils;

import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;

public class TrackerLogger {
    private static final String TAG = "IKTracker";


    public static void d(String message){
        // Before any config is set, getTrackerConfig gives null and the debug message is dropped.
        TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
        if (trackerConfig != null && trackerConfig.isDebuggable()) IKLog.d(TAG, message);
    }

    public static void e(String message){
        IKLog.e(TAG, message);
    }


    public static void i(String message){
        IKLog.i(TAG, message);
    }

    public static void v(String message){
        TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
        if (trackerConfig != null && trackerConfig.isDebuggable()) IKLog.v(TAG, message);
    }

    public static void w(String message){
        IKLog.w(TAG, message);
    }

}
