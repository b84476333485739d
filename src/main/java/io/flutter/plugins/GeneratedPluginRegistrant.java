package io.flutter.plugins;

import app.uploader.UploaderPlugin;

import atom.flutter.AtomFlutterPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with an engine; FlutterEngine(Context) calls it by reflection.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new AtomFlutterPlugin());
        flutterEngine.getPlugins().add(new UploaderPlugin());
    }
}
