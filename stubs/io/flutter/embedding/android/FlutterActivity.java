// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Hosts a Flutter UI. On create it takes the engine from {@link #provideFlutterEngine}, or makes
 * its own when that returns null; on destroy it destroys the engine only if
 * {@link #shouldDestroyEngineWithHost()} says so. There is no Flutter view to show.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private boolean engineFromHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter's activity, no cached engine id from the intent is looked up here.
        flutterEngine = provideFlutterEngine(this);
        engineFromHost = flutterEngine != null;
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null && shouldDestroyEngineWithHost()) {
            flutterEngine.destroy();
        }
        flutterEngine = null;
    }

    /** Returns the engine to use, or null to let the activity create one. */
    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    /** An engine the host provided outlives the activity; one the activity made does not. */
    public boolean shouldDestroyEngineWithHost() {
        return !engineFromHost;
    }
}
