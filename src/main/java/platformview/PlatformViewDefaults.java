/*
 * Holds four static methods, one per PlatformView callback, each taking the platform view as its
 * first argument and attach also taking a View; every body is empty, so calling any of them has no
 * effect.
 */
package platformview;

import android.annotation.SuppressLint;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

public final class PlatformViewDefaults {
    @SuppressLint({"NewApi"})
    public static void $default$onFlutterViewAttached(PlatformView platformView, View view) {
    }

    @SuppressLint({"NewApi"})
    public static void $default$onFlutterViewDetached(PlatformView platformView) {
    }

    @SuppressLint({"NewApi"})
    public static void $default$onInputConnectionLocked(PlatformView platformView) {
    }

    @SuppressLint({"NewApi"})
    public static void $default$onInputConnectionUnlocked(PlatformView platformView) {
    }
}
