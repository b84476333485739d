// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.app;

import android.app.Application;

/**
 * The Application base class Flutter apps extend. The real one starts the Flutter loader in
 * onCreate; the stand-in has no native side to start, so it adds nothing to Application.
 */
public class FlutterApplication extends Application {
}
