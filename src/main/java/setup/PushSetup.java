package setup;

import android.app.Application;

import push.PushInitializer;

/**
 * Push set-up run by PushFacade.init: the same start as PushInitializer.init.
 */
public final class PushSetup {
    public static void init(Application application) {
        // The Application is passed on as the Context that PushInitializer.init takes.
        PushInitializer.init(application);
    }
}
