package envlistener;

import com.quavatro.ingkee.ikenv.environment.IKEnvironment;

/**
 * Told before and after the current environment is switched.
 */
public interface EnvSwitchListener {

    /**
     * Called while getCurrentEnv still returns currentEnv, because the new one is not stored yet.
     */
    void onEnvSwitching(IKEnvironment currentEnv, IKEnvironment upcomingEnv);

    void onEnvSwitched(IKEnvironment newEnv);
}
