// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.plugin.platform;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * An Android view shown inside the Flutter UI. The optional callbacks do nothing by default, as the
 * no-op bodies in {@code platformview.PlatformViewDefaults} do.
 */
public interface PlatformView {
    View getView();

    void dispose();

    @SuppressLint("NewApi")
    default void onFlutterViewAttached(View flutterView) {
    }

    @SuppressLint("NewApi")
    default void onFlutterViewDetached() {
    }

    @SuppressLint("NewApi")
    default void onInputConnectionLocked() {
    }

    @SuppressLint("NewApi")
    default void onInputConnectionUnlocked() {
    }
}
