// Stand-in for a phone maker's push SDK plugin, which cannot be had here: registered through
// META-INF/services like a vendor plugin jar, it keeps the registration state such an SDK keeps.
package vendorpush;

import android.content.Context;

import com.wellara.luban.comm.protocol.VendorPushPlugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * initialize readies the SDK; register/unregister switch the device registration (only once
 * initialized); the uid calls add and remove users. Static state: one SDK per process.
 */
public class StandInPushPlugin implements VendorPushPlugin {
    public static volatile boolean initialized;
    public static volatile boolean deviceRegistered;
    public static final Set<Long> uids = ConcurrentHashMap.newKeySet();

    @Override
    public String name() {
        return "standin";
    }

    @Override
    public void initialize(Context context) {
        initialized = true;
    }

    @Override
    public void register(Context context) {
        deviceRegistered = initialized;
    }

    @Override
    public void unregister(Context context) {
        deviceRegistered = false;
        uids.clear();
    }

    @Override
    public void registerWithUid(Context context, long uid) {
        if (initialized) {
            uids.add(uid);
        }
    }

    @Override
    public void unregisterWithUid(Context context, long uid) {
        uids.remove(uid);
    }
}
