package com.quavatro.ingkee.tracker.utils;

import android.content.Context;

/**
 * Holds the current session id; the first read after a generator is set makes one. A generator that
 * throws leaves no session (null) and is asked again on the next read.
 */
public class SessionManager {

    public interface SessionGenerator {
        String newSession();
    }

    private static SessionGenerator sGenerator;
    private static String sSessionId;

    public static synchronized void setSessionGenerator(Context context, SessionGenerator generator) {
        sGenerator = generator;
        // Drops the old id, so the new generator makes the next one.
        sSessionId = null;
    }

    public static synchronized String getSessionId() {
        if (sSessionId == null && sGenerator != null) {
            try {
                // Runs under the class lock, so concurrent first readers wait and only one id is
                // made.
                sSessionId = sGenerator.newSession();
            } catch (Exception e) {
                TrackerLogger.e("SessionManager: session generation failed, e=" + e);
            }
        }
        return sSessionId;
    }
}
