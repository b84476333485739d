/*
 * Flutter plugin that registers the "inke_upgrade" method channel when attached to an engine. It
 * answers "getPlatformVersion" with "Android " followed by Build.VERSION.RELEASE, and reports
 * notImplemented for any other method name. On detach it clears the channel's handler.
 */
package app.upgrade;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import androidx.annotation.NonNull;

public class InkeUpgradePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  public MethodChannel channel;
  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_upgrade");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    // The channel field is kept, but calls arriving after detach are no longer routed to this
    // handler.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else {
      result.notImplemented();
    }
  }
}
