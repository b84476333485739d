package env;

import android.content.Context;

import com.quavatro.ingkee.ikenv.environment.IKEnvironment;

import app.env.EnvironmentConfig;

import com.wellara.core.network.IKNetworkManager;

import envlistener.EnvSwitchListener;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's environment facade over {@link EnvironmentConfig}: the current environment, its
 * service-info base URL ({@link #getServiceInfoUrl()}) and its config, and switching with listeners told
 * before and after.
 */
public class NetworkInitializer {

    private static volatile EnvironmentConfig config;
    private static Context context;
    private static volatile EnvSwitchListener listener;
    private static final Set<EnvSwitchListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Starts the HTTP client and reads the environments from meta-data and preferences once;
     * throws Error on a bad config.
     */
    public static synchronized void init(Context ctx) {
        // Only the first call does anything; a later call and its context are ignored.
        if (config == null) {
            // Falls back to the given context when it has no application context.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            IKNetworkManager.getInstance().init(context);
            config = EnvironmentConfig.create(context);
        }
    }

    private static EnvironmentConfig getConfig() {
        // Every accessor below except getSupportedEnvs fails this way before init.
        if (config == null) {
            throw new IllegalStateException("NetworkInitializer.init has not been called");
        }
        return config;
    }

    /** The service-info base URL of the current environment. */
    public static String getServiceInfoUrl() {
        return getConfig().getCurrentServiceUrl();
    }

    public static IKEnvironment getCurrentEnv() {
        return getConfig().getCurrentEnvironment();
    }

    public static IKEnvironment getDefaultEnv() {
        return getConfig().getDefaultEnvironment();
    }

    public static String getDeviceRegisterUrl() {
        return getConfig().getDeviceRegisterUrl();
    }

    public static Map<String, Object> getCurrentEnvConfig() {
        return getConfig().getEnvConfig();
    }

    public static Set<String> getSupportedEnvs() {
        return IKEnvironment.getSupportedEnv();
    }

    public static void setListener(EnvSwitchListener l) {
        // A single slot: a new listener replaces the previous one, and null clears it.
        listener = l;
    }

    public static void addListener(EnvSwitchListener l) {
        // A set, so adding the same listener twice still notifies it once.
        listeners.add(l);
    }

    /** Tells the listeners, stores the new environment, then tells them it is done. */
    public static void switchEnv(IKEnvironment env) {
        EnvironmentConfig cfg = getConfig();
        // Captured before the change, so onEnvSwitching receives the old environment.
        IKEnvironment current = cfg.getCurrentEnvironment();
        // One listener given both to setListener and addListener is told once.
        Set<EnvSwitchListener> all = new LinkedHashSet<>();
        if (listener != null) {
            all.add(listener);
        }
        all.addAll(listeners);
        // A listener that throws here stops the switch: the environment is not stored and no
        // onEnvSwitched is sent.
        for (EnvSwitchListener l : all) {
            l.onEnvSwitching(current, env);
        }
        cfg.setCurrentEnvironment(env, context);
        for (EnvSwitchListener l : all) {
            l.onEnvSwitched(env);
        }
    }
}
