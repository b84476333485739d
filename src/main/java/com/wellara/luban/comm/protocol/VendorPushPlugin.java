package com.wellara.luban.comm.protocol;

import android.content.Context;

/**
 * A vendor push channel, found through {@link java.util.ServiceLoader} (META-INF/services).
 */
public interface VendorPushPlugin {
    /**
     * ServiceLoader needs each implementation to have a public no-argument constructor.
     */
    String name();

    void initialize(Context context);

    void register(Context context);

    void unregister(Context context);

    void registerWithUid(Context context, long uid);

    void unregisterWithUid(Context context, long uid);
}
