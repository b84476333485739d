/*
 * Bridges a Flutter method channel to the AtomManager singleton. Dart calls arrive in
 * onMethodCall, which dispatches on the method name. A setter branch pushes one value into a fresh
 * config builder and applies it at once, and a getter branch reads the atom model and sends its
 * value back to Dart. onAttachedToEngine must run first, because it registers the handler and
 * stores the application context that "init" hands to AtomManager through findApplication. Setters
 * answer false when their argument is missing, and unknown method names get notImplemented.
 */
package atom.flutter;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.quavatro.ingkee.atom.AtomManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.reflect.Method;

import androidx.annotation.NonNull;

public class AtomFlutterPlugin implements FlutterPlugin, MethodCallHandler {
  /**
   * Created on attach and kept after detach; only its handler is cleared then.
   */
  public MethodChannel channel;
  /**
   * Application context from the engine binding, set on attach and nulled on detach.
   * findApplication casts it to Application, and when it is null findApplication falls back to
   * reflection.
   */
  public Context context;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_atom");
    channel.setMethodCallHandler(this);
    context = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Unhooking the handler stops further Dart calls from reaching this instance once the engine
    // is gone.
    channel.setMethodCallHandler(null);
    context = null;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("init")) {
      // findApplication can return null when there is no stored context and the reflective lookup
      // fails, and that null is passed to init unchanged.
      AtomManager.getInstance().init(findApplication());
      result.success(true);
    } else if (call.method.equals("setLc")) {
      // Single-value setters accept any non-null argument and convert it with toString, so a Dart
      // int 42 is stored as "42". A null argument skips the builder and replies false.
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        // Each call makes its own builder and applies it immediately, so one channel call changes
        // exactly one setting.
        AtomManager.getInstance().newConfigBuilder().setLanguageCode(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setCc")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setCountryCode(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setCv")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setClientVersion(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setUidSid")) {
      // The argument is expected to be a map with "uid" and "sid" keys. Only the map itself is
      // null-checked, so a missing key passes null into setUserIds and still replies true.
      if (call.arguments != null) {
        String uid = call.argument("uid");
        String sid = call.argument("sid");
        AtomManager.getInstance().newConfigBuilder().setUserIds(uid, sid).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setDevi")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setDeviceId(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setVv")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setVvVersion(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setLogId")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setLogId(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setCpu")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setCpu(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setRam")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setRam(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setNdid")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setNdId(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setSourceInfo")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setSourceInfo(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setProto")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setProtocol(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setLocaleLanguage")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setLcaLang(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setLocaleCountry")) {
      Object argument = call.arguments;
      if (argument != null) {
        String v = argument.toString();
        AtomManager.getInstance().newConfigBuilder().setLcaCoun(v).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("getAppId")) {
      String appId = AtomManager.getInstance().getAtomModel().getAppId();
      result.success(appId);
    } else if (call.method.equals("getAtomMap") || call.method.equals("getOriginalAtomMap")) {
      result.success(AtomManager.getInstance().getAtomModel().toParamMap());
    } else if (call.method.equals("getAtomString")) {
      // Returns the model serialized as a query string, as opposed to the map form above.
      String atom = AtomManager.getInstance().getAtomModel().toQueryString();
      result.success(atom);
    } else if (call.method.equals("setLatitudeAndLongitude")) {
      // Both keys must be present. If either is null, neither extra is written and the reply is
      // false.
      String latitude = call.argument("latitude");
      String longitude = call.argument("longitude");
      if (latitude != null && longitude != null) {
        // Both extras go through one builder and one apply, so they are set together.
        AtomManager.getInstance().newConfigBuilder()
                .putExtra("latitude", latitude).putExtra("longitude", longitude).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("setExtra")) {
      // Stores an arbitrary extra under the caller-supplied name; a null name or value writes
      // nothing and replies false.
      String name = call.argument("name");
      String value = call.argument("value");
      if (name != null && value != null) {
        AtomManager.getInstance().newConfigBuilder()
                .putExtra(name, value).apply();
        result.success(true);
      } else {
        result.success(false);
      }
    } else {
      // Any name not matched above tells Dart the method is not implemented.
      result.notImplemented();
    }
  }

  /**
   * Prefers the stored context. Otherwise it invokes the static ActivityThread.currentApplication
   * through reflection; any exception is printed and the method returns null.
   */
  private Application findApplication() {
    if (context != null) {
      return (Application)context;
    }
    try {
      Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
      Method method = activityThreadClass.getMethod("currentApplication");
      // The receiver is null because currentApplication is static.
      Application application = (Application)method.invoke(null, new Object[0]);
      if (application != null) {
        return application;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }
}
