// Stand-in for the shuzilm device-ID SDK (cn.shuzilm.core), a closed third-party SDK that talks to
// its own servers. This one makes the ids on the device: name-based UUIDs of the app's android id.
package cn.shuzilm.core;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Main {
    private static final Map<String, String> config = new ConcurrentHashMap<>();
    private static volatile Context appContext;

    public static void init(Context context, String key) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Stores a config value; returns 0 (ok), or -1 for a null key or value. */
    public static int setConfig(String key, String value) {
        if (key == null || value == null) {
            return -1;
        }
        config.put(key, value);
        return 0;
    }

    /** Hands the device's smid (32 hex digits) to listener, or null before init. */
    public static void getQueryID(Context context, String channel, String message, int option, Listener listener) {
        listener.handler(appContext == null ? null : makeId("smid").toString().replace("-", ""));
    }

    /** Hands the device's oaid to listener, or null before init. */
    public static void getOpenAnmsID(Context context, Listener listener) {
        listener.handler(appContext == null ? null : makeId("oaid").toString());
    }

    private static UUID makeId(String kind) {
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((kind + ":" + appContext.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
    }
}
