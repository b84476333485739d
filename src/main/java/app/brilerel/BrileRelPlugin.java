/*
 * Exposes environment switching to Flutter over the "inke_env" method channel. Attaching to the
 * engine creates the channel and keeps the application context, but setup of NetworkInitializer
 * waits for the first method call. That call hands envListener to NetworkInitializer, and the
 * listener pushes switch events back to Dart through whatever channel is current. Each query or
 * switch call is then answered from NetworkInitializer. Detaching drops the channel, so later
 * switch events reach no one.
 */
package app.brilerel;

import android.content.Context;
import android.os.Build;

import com.quavatro.ingkee.ikenv.environment.IKEnvironment;
import com.quavatro.ingkee.logger.IKLog;

import env.NetworkInitializer;

import envlistener.EnvSwitchListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import androidx.annotation.NonNull;

public class BrileRelPlugin implements FlutterPlugin, MethodCallHandler {
  public static final String LOG_TAG = "BrileRelPlugin";
  /**
   * Set on attach; while it is null, ensureInitialized answers every call with an error.
   */
  public Context appContext;
  /// The MethodChannel that will the communication between Flutter and native Android.
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  public MethodChannel channel;
  /**
   * Built once per plugin instance; its callbacks read the channel only when they fire, so they
   * follow the current attach state.
   */
  public final EnvSwitchListener envListener = createEnvCallback();
  /**
   * Turns true on the first call that finds a context and is never reset, even on detach, so
   * re-attaching does not run setup again.
   */
  public boolean initialized = false;

  public BrileRelPlugin() {}

  /**
   * Used by the listener's anonymous class to read the current channel, which may be null.
   */
  public static MethodChannel getChannel(BrileRelPlugin plugin) {
    return plugin.channel;
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_env");
    channel.setMethodCallHandler(this);
    // The context is only stored here; setup runs later, in ensureInitialized.
    appContext = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // A null method name gets a not-implemented reply before any setup is tried.
    if (null == call.method) {
      result.notImplemented();
      return;
    }
    // Every known method, getPlatformVersion included, needs setup first; on failure
    // ensureInitialized has already sent the error reply, so nothing more is sent.
    if (!ensureInitialized(result)) {
      return;
    }
    switch (call.method) {
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case "getCurrentEnv":
        handleGetCurrentEnv(result);
        break;
      case "getDefaultEnv":
        handleGetDefaultEnv(result);
        break;
      case "switchEnv":
        handleSwitchEnv(call, result);
        break;
      case "supportEnvList":
        handleSupportEnvList(result);
        break;
      case "getCurrentEnvConfig":
        handleGetCurrentEnvConfig(result);
        break;
      default:
        result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // After detach the channel is null; the env switch callbacks, still registered, then tell no
    // one until the next attach.
    channel.setMethodCallHandler(null);
    channel = null;
  }

  private void initEnvironment(@NonNull Context context) {
    NetworkInitializer.init(context);
    // The same listener goes to both setListener and addListener, and only after init has run with
    // the context.
    NetworkInitializer.setListener(envListener);
    NetworkInitializer.addListener(envListener);
    IKLog.i(LOG_TAG, "BrileRelPlugin init");
  }

  private void handleGetCurrentEnv(@NonNull Result result) {
    result.success(NetworkInitializer.getCurrentEnv().getName());
  }

  private void handleGetDefaultEnv(@NonNull Result result) {
    result.success(NetworkInitializer.getDefaultEnv().getName());
  }

  private void handleSwitchEnv(@NonNull MethodCall call, @NonNull Result result) {
    // A missing env key gives null and an error reply with empty code and details; any other name
    // goes to IKEnvironment.get, and true is replied as soon as switchEnv returns.
    String callEnvName = call.<String>argument("env");
    if (callEnvName == null) {
      result.error("", "env字段不能为null", "");
      return;
    }
    NetworkInitializer.switchEnv(IKEnvironment.get(callEnvName));
    result.success(true);
  }

  private void handleSupportEnvList(@NonNull Result result) {
    Set<String> envSet = NetworkInitializer.getSupportedEnvs();
    // The set is copied into an ArrayList because the Flutter standard codec encodes lists but not
    // sets.
    result.success(new ArrayList<>(envSet));
  }

  private void handleGetCurrentEnvConfig(@NonNull Result result) {
    Map<String, Object> envConfig = NetworkInitializer.getCurrentEnvConfig();
    // A null config is replied as an empty map, so Dart always receives a map.
    result.success(envConfig != null ? envConfig : new HashMap<>());
  }

  private boolean ensureInitialized(@NonNull Result result) {
    if (initialized) {
      return true;
    }
    // Without a context the error is sent and initialized stays false, so each later call tries
    // setup again.
    if (appContext == null) {
      String detailMsg = "初始化失败，无法获取context";
      result.error("", detailMsg, detailMsg);
      return false;
    }
    initEnvironment(appContext);
    initialized = true;
    return true;
  }

  @NonNull
  private EnvSwitchListener createEnvCallback() {
    return new EnvSwitchListener() {
      @Override
      public void onEnvSwitching(@NonNull IKEnvironment currentEnv, @NonNull IKEnvironment upcomingEnv) {
        // The switching event sends both names under currentEnv and upcomingEnv, while the
        // switched event sends only the new name as currentEnv.
        Map<String, String> param = new HashMap<>();
        param.put("currentEnv", currentEnv.getName());
        param.put("upcomingEnv", upcomingEnv.getName());
        MethodChannel channel = BrileRelPlugin.getChannel(BrileRelPlugin.this);
        // Before attach or after detach the channel is null and the event is dropped, not queued.
        if (channel != null) {
          channel.invokeMethod("invokeOnIntendingCallbacks", param);
        }
      }
      @Override
      public void onEnvSwitched(@NonNull IKEnvironment newEnv) {
        Map<String, String> param = new HashMap<>();
        param.put("currentEnv", newEnv.getName());
        MethodChannel channel = BrileRelPlugin.getChannel(BrileRelPlugin.this);
        if (channel != null) {
          channel.invokeMethod("invokeOnFinishedCallbacks", param);
        }
      }
    };
  }
}
