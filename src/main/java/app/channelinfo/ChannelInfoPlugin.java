/*
 * Serves channel metadata to Flutter over a method channel, bound either through the legacy
 * registerWith path or through onAttachedToEngine, each building a ChannelVersionFetcher from the
 * app's ApplicationInfo. onMethodCall maps four method names to the fetcher's ad-trace,
 * channel-code and licence getters, returning them singly or together as a map, and reports any
 * failure as a channel error.
 */
package app.channelinfo;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.HashMap;
import java.util.Map;

public final class ChannelInfoPlugin implements FlutterPlugin, MethodCallHandler {
  /**
   * Set during registration or attachment; onMethodCall dereferences it without a check, so a null
   * fetcher surfaces through the catch block as an error result.
   */
  public ChannelVersionFetcher mChannelVersionFetcher ;

  /** Plugin registration. */
  public static void registerWith(Registrar registrar) {
    // Legacy v1 registration creates a fresh instance that never runs onAttachedToEngine, so the
    // fetcher is built here from the registrar's context.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "inke_channelinfo");
    ChannelInfoPlugin plugin = new ChannelInfoPlugin();
    plugin.mChannelVersionFetcher = new ChannelVersionFetcher(registrar.context().getApplicationInfo());
    channel.setMethodCallHandler(plugin);
  }

  /**
   * Assigned only in onAttachedToEngine; the registerWith path keeps its channel in a local
   * variable instead.
   */
  public MethodChannel channel;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    DartExecutor dartExecutor = flutterPluginBinding.getFlutterEngine().getDartExecutor();
    // Same channel name as registerWith, so Dart callers see one interface whichever registration
    // path ran.
    channel = new MethodChannel(dartExecutor, "inke_channelinfo");
    channel.setMethodCallHandler(this);

    ApplicationInfo applicationInfo = flutterPluginBinding.getApplicationContext().getApplicationInfo();
    mChannelVersionFetcher = new ChannelVersionFetcher(applicationInfo);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Unhooks the handler so later calls no longer reach this instance; the fetcher is left in
    // place.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {

    try {
      Log.d("ChannelInfoPlugin", "MethodName="+call.method);
      // getAppChannelInfo bundles all three values into one map keyed "ad", "cc" and "lc"; the
      // other three methods each return one of those values on its own.
      if ("getAppChannelInfo".equals(call.method)) {
        Map<String, String> map = new HashMap<>();
        map.put("ad", mChannelVersionFetcher.getAdTraceCode());
        map.put("cc", mChannelVersionFetcher.getChannelCode());
        map.put("lc", mChannelVersionFetcher.getLicenceId());
        result.success(map);
      } else if ("getChannelInfoCc".equals(call.method)) {
        result.success(mChannelVersionFetcher.getChannelCode());
      } else if ("getChannelInfoLc".equals(call.method)) {
        result.success(mChannelVersionFetcher.getLicenceId());
      } else if ("getChannelInfoAd".equals(call.method)) {
        result.success(mChannelVersionFetcher.getAdTraceCode());
      } else {
        result.notImplemented();
      }
    } catch (Exception e) {
      // Any exception from a getter is returned to Dart with the fixed code "Name not found", the
      // exception message, and null details.
      result.error("Name not found", e.getMessage(), null);
    }
  }

}
