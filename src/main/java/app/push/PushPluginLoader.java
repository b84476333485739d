/*
 * Finds VendorPushPlugin implementations through java.util.ServiceLoader when the lazily built
 * singleton is constructed, and keeps them in a list that callers read via getPlugins().
 */
package app.push;

import androidx.annotation.RestrictTo;

import com.wellara.luban.comm.protocol.VendorPushPlugin;

import log.PushLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * 推送扩展插件的加载类
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PushPluginLoader {

    public static final String TAG = "LubanComm-PushPlugin";
    /**
     * Volatile, so double-checked locking in getInstance() publishes a fully constructed instance.
     */
    public static volatile PushPluginLoader INSTANCE;

    /**
     * 获取{@link PushPluginLoader}的单例
     *
     * @return PushPluginLoader
     */
    public static PushPluginLoader getInstance() {
        if (INSTANCE == null) {
            synchronized (PushPluginLoader.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PushPluginLoader();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returned as is by getPlugins(), so callers share and can modify this list.
     */
    public final List<VendorPushPlugin> plugins = new ArrayList<>();

    public PushPluginLoader() {
        loadPlugins();
    }

    /**
     * 通过ServiceLoader加载所有{@link VendorPushPlugin}
     */
    private void loadPlugins() {
        plugins.clear();
        // Providers are instantiated lazily while the loop iterates, so a provider that fails to
        // load throws ServiceConfigurationError inside the loop.
        ServiceLoader<VendorPushPlugin> iterator = ServiceLoader.load(VendorPushPlugin.class);
        for (VendorPushPlugin plugin : iterator) {
            PushLog.info(TAG, String.format("成功加载推送扩展插件：%s", plugin.name()));
            plugins.add(plugin);
        }
    }

    /**
     * 获取所有{@link VendorPushPlugin}
     *
     * @return List
     */
    public List<VendorPushPlugin> getPlugins() {
        return plugins;
    }
}
