package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Tells whether the app is a debuggable build.
 */
public class DebugMode {

    public static boolean isEnabled(Context context) {
        // A null context gives false. Otherwise the result is the FLAG_DEBUGGABLE bit of the
        // application's flags.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Same as isEnabled(Context) for the current application; false when there is none.
     */
    public static boolean isEnabled() {
        try {
            // ActivityThread is not a public API, so it is reached by reflection. Any failure on
            // the way gives false.
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return isEnabled((Context) app);
        } catch (Exception e) {
            return false;
        }
    }
}
