/*
 * Starts and stops service-info setup around one shared listener: init clears its debug flag and
 * passes the context, the URL from NetworkInitializer and the listener to the ServiceInfoManager
 * singleton.
 */
package app.init;

import android.content.Context;

import androidx.annotation.RestrictTo;

import androidx.annotation.NonNull;

import app.serviceinfo.ServiceInfoManager;

import updater.Callbacks;

import env.NetworkInitializer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppInitializer {
    public static final Callbacks.RefreshOnAttach listener = new Callbacks.RefreshOnAttach();

    public static void init(@NonNull Context context) {
        listener.setDebug(false);
        String key = NetworkInitializer.getServiceInfoUrl();
        ServiceInfoManager.getInstance().init(context, key, listener);
    }

    /**
     * Sets the flag back on that same listener.
     */
    public static void shutdown() {
        listener.setDebug(true);
    }
}
