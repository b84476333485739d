/*
 * Bridges a Flutter method channel to a native auto-tracking library on Android.
 * onAttachedToEngine registers the channel with this object as its handler, and onMethodCall
 * answers three method names. The main one is init, which builds an AutoTrackConfig from the call
 * arguments plus a manifest meta-data value, then starts tracking once per process. The static
 * initialized flag is shared by every plugin instance, so a second engine's init returns true
 * without reconfiguring. getPrefix reads back the biz value held in the manager's config.
 */
package analytics.flutter;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quavatro.ingkee.autotrack.AutoTrackConfig;
import com.quavatro.ingkee.autotrack.AutoTrackManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.reflect.Method;

import androidx.annotation.NonNull;

public class AnalyticsPlugin implements FlutterPlugin, MethodCallHandler {
  /**
   * Static, so it is shared by every engine attached in the process; while it is true, init skips
   * the native setup and simply answers true.
   */
  public static boolean initialized = false;
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  public MethodChannel channel;


  /**
   * Reaches the process Application by calling the hidden ActivityThread.currentApplication
   * through reflection, so no Context from the binding is needed; it returns null when the lookup
   * throws, after printing the stack trace, or when it yields null.
   */
  private Application findCurrentApplication() {
    try {
      @SuppressLint("PrivateApi") Class<?> clazz = Class.forName("android.app.ActivityThread");
      @SuppressLint("DiscouragedPrivateApi") Method method = clazz.getMethod("currentApplication");
      Application app = (Application) method.invoke(null, (Object[]) null);
      if (app != null) {
        return app;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_aop_data_analytics");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // For example, on a device whose release string is "13" the reply is "Android 13".
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("init")) {
      // Checked before the arguments, so a repeated init with different or missing values still
      // succeeds and leaves the first config in place.
      if (initialized) {
        result.success(true);

      } else if (call.arguments != null) {
        if (call.argument("appId") == null) {
          result.error(String.valueOf(-1), "appId can not be null!", "appId can not be null!");
          return;
        }

        String appId = call.argument("appId");
        // Optional values fall back to the empty string, so these three config fields never
        // receive null.
        String configUrl = call.argument("configUrl") != null ? call.argument("configUrl") : "";
        String appToken = call.argument("appToken") != null ? call.argument("appToken") : "";
        String userToken = call.argument("userToken") != null ? call.argument("userToken") : "";

        // The value comes from the application's manifest; readMetaData gives "" if the lookup
        // throws and null if the key is absent, and either one lands in biz.
        String prefix = readMetaData(findCurrentApplication(), "ikdaopda_eid_prefix");
        AutoTrackConfig autoTrackConfig = new AutoTrackConfig();
        autoTrackConfig.appid = appId;
        autoTrackConfig.appToken = appToken;
        autoTrackConfig.userToken = userToken;
        autoTrackConfig.configUrl = configUrl;
        autoTrackConfig.biz = prefix;
        autoTrackConfig.debuggable = BuildConfig.DEBUG;

        AutoTrackManager.getInstance().initAutoTrack(findCurrentApplication(), autoTrackConfig);
        // Set only once the native init has run, so a call that throws can be tried again.
        initialized = true;
        result.success(true);
      } else {
        result.success(false);

      }
    } else if (call.method.equals("getPrefix")) {
      AutoTrackConfig config = AutoTrackManager.getInstance().getAutoTrackConfig();
      if (config == null) {
        result.success("");
      } else {
        // A null biz is reported as "", and so is a missing config, so Dart always receives a
        // string.
        result.success(config.biz != null ? config.biz : "");
      }
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the handler is detached; initialized stays set, so a later engine skips the native
    // init.
    channel.setMethodCallHandler(null);
  }

  /**
   * Looks up the package's own ApplicationInfo with GET_META_DATA and reads one string by key; any
   * exception inside the try, including one from a missing metaData bundle, is printed and the
   * default "" is returned.
   */
  public static String readMetaData(Context context, String key) {
    PackageManager pm = context.getPackageManager();
    ApplicationInfo appInfo;
    String msg = "";
    try {
      appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      msg = appInfo.metaData.getString(key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return msg;
  }
}
