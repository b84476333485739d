/*
 * Process-wide holder of the Android Context and the AppConfig, reached through static getters on
 * one eagerly created instance. getContext returns null until setContext runs, and getConfig
 * throws IllegalStateException until setConfig runs.
 */
package app.config;

import android.content.Context;

public class ConfigurationManager {
    public static final String TAG = "ConfigurationManager";
    public static final ConfigurationManager INSTANCE = new ConfigurationManager();

    public AppConfig config;
    public Context context;

    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setConfig(AppConfig config) {
        this.config = config;
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static AppConfig getConfig() {
        AppConfig config = getInstance().config;
        // Fails fast so that callers such as HttpBackupTask cannot proceed without configuration.
        if (config == null) {
            throw new IllegalStateException("还没有对长链接进行配置");
        }
        return config;
    }
}
