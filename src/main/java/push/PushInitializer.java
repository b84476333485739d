package push;

import android.content.Context;

import app.push.PushPluginLoader;

import callback.Callback;

import env.AppEnv;

/**
 * Push start-up as SdkInitializer calls it: init keeps the app context, setup loads the vendor
 * plugins; the app token and the callback are kept for the push SDK.
 */
public final class PushInitializer {
    /**
     * volatile so that values set on one thread are seen by the threads that read them.
     */
    public static volatile String appToken;
    public static volatile Callback<String> callback;

    public static void init(Context context) {
        AppEnv.init(context);
    }

    public static void setup() {
        // Called only to make the loader create its singleton; the return value is not used.
        PushPluginLoader.getInstance();
    }

    public static void setAppToken(String token) {
        appToken = token;
    }

    public static void setCallback(Callback<String> cb) {
        callback = cb;
    }
}
