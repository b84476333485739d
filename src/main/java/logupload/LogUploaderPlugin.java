/*
 * Bridges Flutter and the log upload manager. Calls on the method channel configure the manager,
 * add paths, start uploads and register shake-triggered uploads. Progress and failures return as
 * events on a second channel. init creates the main-thread handler that postProgressEvent and
 * postErrorEvent need, so events produced before it are dropped. Each event reaches Flutter only
 * while a listener is attached: onListen stores the sink and onCancel clears it. Every branch of
 * onMethodCall answers the result exactly once.
 */
package logupload;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import com.quavatro.ingkee.log.upload.manager.IKLogUploadManager;
import com.quavatro.ingkee.log.upload.manager.LogUploadListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

import androidx.annotation.NonNull;

public class LogUploaderPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {
  public Handler mainHandler;
  public EventChannel.EventSink eventSink;
  public MethodChannel channel;
  public Context context;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log_uploader");
    channel.setMethodCallHandler(this);
    EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log_uploader_url");
    eventChannel.setStreamHandler(this);
  }

  @Override
  public void onCancel(Object arguments) {
    eventSink = null;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    // context is cleared, so a later init falls back to findApplication.
    channel.setMethodCallHandler(null);
    channel = null;
    context = null;
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    eventSink = events;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("init")) {
      // Set before the argument checks, so even an init that fails validation enables event
      // posting.
      mainHandler = new Handler(Looper.getMainLooper());
      if (call.arguments != null) {
        // getStringArgument never returns null, so a missing bizName reaches the config as an
        // empty string.
        String bizName = getStringArgument(call, "bizName");
        String tokenUrl = getStringArgument(call, "tokenUrl");
        // A missing key becomes an empty string, so this catches both an absent and an empty URL;
        // checks run in the order tokenUrl, queryStatusUrl, updateResultUrl, and only the first
        // missing one is reported.
        if (TextUtils.isEmpty(tokenUrl)) {
          replyMissingParameter(result, "tokenUrl");
          return;
        }
        String queryStatusUrl = getStringArgument(call, "queryStatusUrl");
        if (TextUtils.isEmpty(queryStatusUrl)) {
          replyMissingParameter(result, "queryStatusUrl");
          return;
        }
        String updateResultUrl = getStringArgument(call, "updateResultUrl");
        if (TextUtils.isEmpty(updateResultUrl)) {
          replyMissingParameter(result, "updateResultUrl");
          return;
        }

        // context is null after detaching or when registered through registerWith; the reflective
        // lookup may also return null.
        Context ctx = context;
        if (ctx == null) {
          ctx = findApplication();
        }

        IKLogUploadManager.getInstance().init(new LogUploadConfigImpl(ctx, bizName, tokenUrl, queryStatusUrl, updateResultUrl));
        // Looper.getQueue exists from API 23. There the fetch query waits until the main queue is
        // first idle, and returning false removes the idle handler so it runs once. Older versions
        // use a fixed 10000 ms delay instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
              IKLogUploadManager.getInstance().queryFetchTask();
              return false;
            }
          });
        } else {
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              IKLogUploadManager.getInstance().queryFetchTask();
            }
          }, 10000);
        }
        result.success(true);
      } else {
        result.error(String.valueOf(-1), "arguments can not be null!", "arguments can not be null!");
      }
    } else if (call.method.equals("addPath")) {
      Object arguments = call.arguments;
      if (arguments != null) {
        // Any non-null argument is used through toString; a null one answers false instead of an
        // error.
        String path = arguments.toString();
        IKLogUploadManager.getInstance().addPath(path);
        result.success(true);
      } else {
        result.success(false);
      }
    } else if (call.method.equals("registerShake")) {
      IKLogUploadManager.getInstance().registerShake(new LogUploadListener() {
        @Override
        public void onFailure(int code, String msg) {
          sendError(LogUploaderPlugin.this, code, msg);
        }

        @Override
        public void onProgress(long total, long current) {
          // Integer percentage: total 200 and current 50 give 50 * 100 / 200 = 25.
          sendProgress(LogUploaderPlugin.this, "progress", (int) (current * 100 / total), "");

        }

        @Override
        public void onStart() {
          sendProgress(LogUploaderPlugin.this, "start", 0, "");
        }

        @Override
        public void onSuccess(String url) {
          // Shake uploads report progress 100 with the result, while upload() reports 0 with it.
          sendProgress(LogUploaderPlugin.this, "result", 100, url);
        }
      });
      result.success(true);
    } else if (call.method.equals("unRegisterShake")) {
      IKLogUploadManager.getInstance().unRegisterShake();
      result.success(true);
    } else if (call.method.equals("confirmFetchResult")) {
      String effectUrl = getStringArgument(call, "effectUrl");
      if (TextUtils.isEmpty(effectUrl)) {
        replyMissingParameter(result, "effectUrl");
        return;
      }
      IKLogUploadManager.getInstance().confirmFetchResult(effectUrl);
      result.success(true);
    } else if (call.method.equals("upload")) {
      IKLogUploadManager.getInstance().upload(new LogUploadListener() {
        @Override
        public void onFailure(int code, String msg) {
          sendError(LogUploaderPlugin.this, code, msg);
        }

        @Override
        public void onProgress(long total, long current) {
          sendProgress(LogUploaderPlugin.this, "progress", (int) (current * 100 / total), "");
        }

        @Override
        public void onStart() {
          sendProgress(LogUploaderPlugin.this, "start", 0, "");
        }

        @Override
        public void onSuccess(String url) {
          sendProgress(LogUploaderPlugin.this, "result", 0, url);
        }
      });
      result.success(true);
    } else {
      result.notImplemented();
    }
  }

  // Registers the plugin through a PluginRegistry.Registrar.
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // This path never calls onAttachedToEngine, so context and channel stay null, and init has to
    // fall back to findApplication.
    LogUploaderPlugin instance = new LogUploaderPlugin();
    final MethodChannel methodChannel = new MethodChannel(registrar.messenger(), "inke_log_uploader");
    methodChannel.setMethodCallHandler(instance);
    final EventChannel eventChannel = new EventChannel(registrar.messenger(), "inke_log_uploader_url");
    eventChannel.setStreamHandler(instance);
  }

  public static void sendProgress(LogUploaderPlugin instance, final String event,
      final int progress, final String url) {
    instance.postProgressEvent(event, progress, url);
  }

  public static void sendError(LogUploaderPlugin instance, final int code, final String msg) {
    instance.postErrorEvent(code, msg);
  }

  public static EventChannel.EventSink getEventSink(LogUploaderPlugin instance) {
    return instance.eventSink;
  }

  /**
   * Values are captured now, but the map is built and sent on the main thread, as EventSink
   * requires. The sink is read only when the runnable runs, so an event still queued when onCancel
   * runs is dropped.
   */
  private void postProgressEvent(final String event, final int progress, final String url) {
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          final Map<String, Object> arguments = new HashMap<>();
          arguments.put("event", event);
          arguments.put("progress", progress);
          arguments.put("url", url);
          if (getEventSink(LogUploaderPlugin.this) != null) {
            getEventSink(LogUploaderPlugin.this).success(arguments);
          }
        }
      });
    }
  }

  /**
   * Failures reach Flutter as stream errors, with the code as a string and the message used as
   * both message and details.
   */
  private void postErrorEvent(final int code, final String msg) {
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (getEventSink(LogUploaderPlugin.this) != null) {
            getEventSink(LogUploaderPlugin.this)
                .error(String.valueOf(code), msg, msg);
          }
        }
      });
    }
  }

  /**
   * Missing keys and null values both give an empty string, which callers treat as a missing
   * parameter.
   */
  private String getStringArgument(MethodCall call, String key) {
    if (call.argument(key) != null) {
      return call.argument(key);
    }
    return "";
  }

  private void replyMissingParameter(MethodChannel.Result result, String parameterName) {
    // Error code "-1", with the parameter name in details so Flutter can tell which value was
    // missing.
    result.error(String.valueOf(-1), "parameter can not be null!", parameterName);
  }

  /**
   * Falls back to the hidden ActivityThread.currentApplication method via reflection; any
   * exception is printed and null is returned, which init then passes on as the context.
   */
  private Application findApplication() {
    if (context instanceof Application) {
      return (Application) context;
    }

    try {
      Application application =
              (Application) Class.forName("android.app.ActivityThread")
                      .getMethod("currentApplication")
                      .invoke(null, (Object[]) null);
      if (application != null) {
        return application;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
