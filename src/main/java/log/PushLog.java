/*
 * Sends info logging through only while a volatile flag is set, so a change on one thread reaches
 * other threads.
 */
package log;

import com.quavatro.ingkee.logger.IKLog;

/**
 * Push logging, off until enabled (LuBanComm.setDebug).
 */
public final class PushLog {
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            IKLog.i(tag, msg);
        }
    }
}
