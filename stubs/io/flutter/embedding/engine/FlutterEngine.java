// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.embedding.engine;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/**
 * One Flutter engine: a Dart executor (the channel messenger) and the plugins attached to it. As
 * the real engine does, the constructor registers the app's plugins through
 * {@code io.flutter.plugins.GeneratedPluginRegistrant.registerWith(FlutterEngine)}, found by
 * reflection; a missing registrant only logs. No Dart code runs: the host side plays Dart through
 * {@link #getDartExecutor()}.
 */
public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins;
    private volatile boolean destroyed;

    public FlutterEngine(Context context) {
        // Unlike the real engine, no native library is loaded or started here.
        Context appContext = context.getApplicationContext();
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(
                appContext != null ? appContext : context, this, dartExecutor));
        registerGeneratedPlugins();
    }

    private void registerGeneratedPlugins() {
        try {
            Class<?> registrant = Class.forName("io.flutter.plugins.GeneratedPluginRegistrant");
            registrant.getDeclaredMethod("registerWith", FlutterEngine.class).invoke(null, this);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "No GeneratedPluginRegistrant found, so no plugins were registered.");
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            Log.e(TAG, "Could not register plugins through GeneratedPluginRegistrant.", cause);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches every plugin from this engine; the engine must not be used afterwards. */
    public void destroy() {
        // Only the plugins are detached; the real destroy also shuts down the native engine and
        // its Dart isolate.
        plugins.removeAll();
        destroyed = true;
    }

    /** Not in the real embedding: tells tests whether {@link #destroy()} has run. */
    public boolean isDestroyed() {
        return destroyed;
    }

    /** Attaches each plugin class once, in order, and detaches them all on removeAll. */
    private static final class Plugins implements PluginRegistry {
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins =
                new LinkedHashMap<>();

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void add(FlutterPlugin plugin) {
            synchronized (this) {
                if (plugins.containsKey(plugin.getClass())) {
                    Log.w(TAG, "Plugin " + plugin.getClass().getName()
                            + " is already attached to this engine; ignoring the second one.");
                    return;
                }
                plugins.put(plugin.getClass(), plugin);
            }
            plugin.onAttachedToEngine(binding);
        }

        @Override
        public void removeAll() {
            List<FlutterPlugin> attached;
            synchronized (this) {
                attached = new ArrayList<>(plugins.values());
                plugins.clear();
            }
            for (FlutterPlugin plugin : attached) {
                plugin.onDetachedFromEngine(binding);
            }
        }
    }
}
