/*
 * Adds twelve plugin instances to the engine's plugin registry in a fixed order, creating a new
 * instance of each on every call. Nothing is returned and no exception is caught, so a failure in
 * one constructor or add stops the registrations after it.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with an engine; FlutterEngine(Context) calls it by reflection.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        // Each add hands a plugin to this engine, and the order of these lines is the order in
        // which plugins are attached.
        flutterEngine.getPlugins().add(new app.crypto.SecurityToolPlugin());
        flutterEngine.getPlugins().add(new app.upgrade.InkeUpgradePlugin());
        flutterEngine.getPlugins().add(new atom.flutter.AtomFlutterPlugin());
        flutterEngine.getPlugins().add(new app.channelinfo.ChannelInfoPlugin());
        flutterEngine.getPlugins().add(new app.uploader.UploaderPlugin());
        flutterEngine.getPlugins().add(new analytics.flutter.AnalyticsPlugin());
        flutterEngine.getPlugins().add(new inke.analytics.flutter.InkeDataAnalyticsPlugin());
        flutterEngine.getPlugins().add(new app.log.InkeLogPlugin());
        flutterEngine.getPlugins().add(new logupload.LogUploaderPlugin());
        flutterEngine.getPlugins().add(new app.brilerel.BrileRelPlugin());
        flutterEngine.getPlugins().add(new push.uploader.InkePushFlutterPlugin());
        flutterEngine.getPlugins().add(new app.launcher.LubanLauncherPlugin());
    }
}
