/*
 * Bridges Flutter to the native upload client over a method channel and an event channel, both
 * registered when the plugin attaches to the engine. The "init" call builds an UploadConfig from
 * the tokenUrl argument and installs it on the shared UploadClient singleton. The "upload" call
 * runs on a thread-pool executor and answers the Dart call from the upload callback. Progress is
 * pushed as JSON strings through the event sink, but only while a Dart listener is subscribed.
 * Detaching unregisters both handlers and drops the channel and context references.
 */
package app.uploader;

import android.content.Context;
import android.os.Build;

import executors.ThreadPools;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import json.JsonParser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import upload.UploadCallback;
import upload.UploadClient;

public class UploaderPlugin implements FlutterPlugin, MethodCallHandler {
  public MethodChannel methodChannel;
  public EventChannel eventChannel;

  public Context appContext;
  public EventChannel.EventSink eventSink;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    appContext = flutterPluginBinding.getApplicationContext();
    methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_uploader");
    eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "inke_uploader_event");
    methodChannel.setMethodCallHandler(this);
    // The sink is stored when Dart starts listening and cleared on cancel, so sendProgress
    // silently skips events whenever no stream is subscribed.
    eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object o, EventChannel.EventSink eventSink) {
        UploaderPlugin.this.eventSink = eventSink;
      }

      @Override
      public void onCancel(Object o) {
        eventSink = null;
      }
    });
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    methodChannel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
    methodChannel = null;
    eventChannel = null;
    appContext = null;
  }

  @Override
  public void onMethodCall(@NonNull final MethodCall call, @NonNull final Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("init")){
      // A call with no arguments at all is rejected before reading tokenUrl, and both failures use
      // error code "-1".
      if (call.arguments == null) {
        result.error(String.valueOf(-1), "arguments can not be null!", "arguments can not be null!");
        return;
      }
      String tokenUrl = call.argument("tokenUrl");
      if (tokenUrl == null) {
        result.error(String.valueOf(-1), "tokenUrl can not be null!", "tokenUrl can not be null!");
        return;
      }
      UploadConfig config = new UploadConfig(tokenUrl);
      UploadClient.getInstance().setConfig(config);
      result.success(true);
    } else if (call.method.equals("upload")) {
      // The upload is submitted to a pool thread rather than run on the calling thread, so the
      // Result is completed later from whichever thread fires the callback.
      ThreadPools.EXECUTOR.get().submit((new Runnable() {
        @Override
        public void run() {
          upload(call, result);
        }
      }));
    } else {
      result.notImplemented();
    }
  }

  /**
   * Pulls type, filePath, opt and listenerId from the call arguments, then reports success or
   * failure through the callback, which completes the Result.
   */
  private void upload(MethodCall call, final Result result) {
    final Map<String, Object> requestParams = call.argument("queryParams");
    Map<String, Object> requestHeaders = call.argument("headers");
    final String type = call.argument("type");
    final String filePath = call.argument("filePath");
    String opt = call.argument("opt");
    final String listenerId = call.argument("listenerId");

    UploadClient.getInstance().uploadWithOption(type, filePath, opt, new UploadCallback() {
      @Override
      public void onProgress(long arrive, long total) {
        // The callback supplies (arrive, total), while sendProgress takes (listenerId, total,
        // arrive), so the two numbers swap places here.
        sendProgress(listenerId, total, arrive);
      }

      @Override
      public void onStart() {

      }

      @Override
      public void onSuccess(@NonNull String filePath, @Nullable String cdnUrl, @Nullable Headers headers) {
        // The Dart call receives the path string the callback reports; cdnUrl and headers are not
        // passed back.
        result.success(filePath);
      }

      @Override
      public void onFailure(int code, String message) {
        result.error(String.valueOf(code), message, message);
      }
    });
  }

  /**
   * Sends the upload fraction, not a percentage: 512 of 2048 bytes gives 0.25, and a total of 0
   * reports 1 to avoid dividing by zero. A null listenerId becomes "", and the map goes out as a
   * JSON string, with "" sent if serialization returns null.
   */
  private void sendProgress(@Nullable String listenerId, long total, long arrive) {
    if (eventSink != null) {
      Map<String, Object> result = new HashMap<>();
      result.put("eventName", "progressCallback");
      result.put("listenerId", listenerId == null ? "" : listenerId);
      double percent = total == 0 ? 1 : (arrive * 1.0) / total;
      result.put("progress", percent);
      String logContent = JsonParser.toJson(result);
      eventSink.success(logContent != null ? logContent : "");
    }
  }
}
