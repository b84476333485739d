// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.embedding.engine.plugins;

/** The plugins attached to one engine ({@code FlutterEngine.getPlugins()}). */
public interface PluginRegistry {
    /** Attaches the plugin (calls its onAttachedToEngine); a second plugin of the same class is ignored. */
    void add(FlutterPlugin plugin);

    /** Detaches every plugin (calls onDetachedFromEngine) and forgets them. */
    void removeAll();
}
