package envutil;

import com.quavatro.ingkee.logger.IKLog;

/**
 * Logging of the environment library.
 */
public class EnvLog {

    /**
     * Error level only; forwards tag and msg to IKLog unchanged.
     */
    public static void error(String tag, String msg) {
        IKLog.e(tag, msg);
    }
}
