// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.app;

import android.app.Application;

/**
 * The Application base class Flutter apps extend. The real one starts the Flutter loader here; the
 * stand-in has no native side to start.
 */
public class FlutterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
