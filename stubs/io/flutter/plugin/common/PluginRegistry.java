// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.plugin.common;

import android.content.Context;

/** The legacy (v1) plugin registry; only the registrar's messenger and context are kept. */
public interface PluginRegistry {
    /** Handed to a legacy plugin's static registerWith. */
    interface Registrar {
        /**
         * The real Registrar also offers activity() and listener methods.
         */
        BinaryMessenger messenger();

        Context context();
    }
}
