package app.init;

import android.content.Context;

import androidx.annotation.RestrictTo;

import androidx.annotation.NonNull;

import app.serviceinfo.ServiceInfoManager;

import updater.Callbacks;

import env.NetworkInitializer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppInitializer {
    public static final Callbacks.Listener2 listener = new Callbacks.Listener2();

    public static void init(@NonNull Context context) {
        listener.setDebug(false);
        String key = NetworkInitializer.getKey();
        ServiceInfoManager.getInstance().init(context, key, listener);
    }

    public static void shutdown() {
        listener.setDebug(true);
    }
}
