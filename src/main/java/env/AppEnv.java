package env;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app context the push SDK was started with, and whether the app is debuggable.
 */
public final class AppEnv {
    private static volatile Context context;

    public static void init(Context ctx) {
        // Keeps the application context, so an Activity passed in is not held.
        context = ctx.getApplicationContext();
    }

    public static boolean isDebuggable() {
        // False until init has run.
        Context ctx = context;
        return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
