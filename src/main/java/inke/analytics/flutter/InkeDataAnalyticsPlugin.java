/*
 * Bridges the Flutter "inke_data_analytics" method channel to the Trackers analytics singleton.
 * Attaching to the engine stores the application context and registers this object as the channel
 * handler. "init" configures Trackers with an upload URL, and "track" and "trackWith" forward
 * events with their payloads. The uploadEnabled flag set during init decides whether "track"
 * reports true or false back to Dart.
 */
package inke.analytics.flutter;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerPriority;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class InkeDataAnalyticsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  public MethodChannel channel;
  public Context context;
  public boolean uploadEnabled;

  /**
   * Unknown values fall through the default label into case 0, so for example 5 maps to Normal,
   * just like 0.
   */
  private TrackerPriority toTrackerPriority(int flutterPriority) {
    switch (flutterPriority) {
      default:
      case 0:
        return TrackerPriority.Normal;

      case 1:
        return TrackerPriority.Core;

      case 2:
        return TrackerPriority.Important;

    }
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    this.context = flutterPluginBinding.getApplicationContext();
    this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_data_analytics");
    this.channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    this.channel.setMethodCallHandler(null);
    this.context = null;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("init")) {
      // 开始初始化
      String uploadUrl = call.argument("uploadUrl");
      if (uploadUrl == null || uploadUrl.isEmpty()) {
        // An absent or empty URL aborts init before Trackers is touched.
        throw new IllegalArgumentException("uploadUrl can not be null or empty!!");
      }
      Boolean needUpload = call.argument("needUpload");
      // An absent needUpload counts as true; only an explicit false disables uploading.
      this.uploadEnabled = needUpload == null || needUpload;
      Trackers.getInstance().setEnable(uploadEnabled);
      Trackers.getInstance().init(findApplication(), new UploadTrackerConfig(uploadUrl));
      result.success(true);
    } else if (call.method.equals("track")) {
      Object arguments = call.arguments;
      if (arguments instanceof Map) {
        Map<String, Object> einfos = (Map<String, Object>) arguments;
        // The "eid" value is passed as the event type argument and "etype" as the event name; a
        // missing key becomes the string "null" via String.valueOf.
        String etype = String.valueOf(einfos.get("eid"));

        Boolean isPath = (Boolean) einfos.get("path");
        Boolean isRealTime = (Boolean) einfos.get("isRealTime");
        String eventName = String.valueOf(einfos.get("etype"));

        Map<String, Object> dataMap = einfos;

        // Control keys are stripped from the argument map itself, leaving only the event payload
        // to send.
        dataMap.remove("eid");
        dataMap.remove("path");
        dataMap.remove("isRealTime");
        dataMap.remove("etype");

        Trackers.getInstance().sendTrackData(dataMap, etype, eventName, isRealTime != null && isRealTime);
        // The reply mirrors the upload flag from init, not the outcome of sendTrackData.
        if (uploadEnabled) {
          result.success(true);
        } else {
          result.success(false);
        }
      } else {
        result.error("埋点参数必须为Map类型", "", "");
      }
    } else if (call.method.equals("trackWith")) {
      String eid = call.argument("eid");
      String etype = call.argument("etype");
      Map<String, Object> einfo = call.argument("einfo");
      Boolean isRealTime = call.argument("isRealTime");
      Integer flutterPriority = call.argument("priority");
      Boolean isPath = call.argument("needPath");

      if (eid == null) {
        result.error("", "eid==null, 该参数必须非空", "eid==null, 该参数必须非空");
        return;
      }
      if (etype == null) {
        result.error("", "etype==null, 该参数必须非空", "etype==null, 该参数必须非空");
        return;
      }
      if (einfo == null) {
        // A missing einfo is sent as an empty payload.
        einfo = new HashMap<>();
      }
      // Priority 1 maps to Core, 2 to Important, and an absent or any other value to Normal.
      TrackerPriority priority = (flutterPriority == null) ? TrackerPriority.Normal : toTrackerPriority(flutterPriority);
      boolean isRealTimeFlag = isRealTime != null && isRealTime;
      boolean isPathFlag = isPath != null && isPath;
      Trackers.getInstance().sendTrackData(einfo, eid, etype, isRealTimeFlag, priority, isPathFlag);
      result.success(true);
    } else {
      result.notImplemented();
    }
  }

  @Nullable
  private Application findApplication() {
    if (this.context instanceof Application) {
      return (Application) this.context;
    }
    Application app = null;
    try {
      @SuppressLint("PrivateApi") final Class<?> activityThreadClass =
              Class.forName("android.app.ActivityThread");
      final Method method = activityThreadClass.getMethod("currentApplication");
      app = (Application) method.invoke(null, (Object[]) null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return app;
  }
}
