/*
 * Exposes a native logger to Flutter over a method channel. Attaching to the engine creates the
 * channel and registers this object as its handler. Each incoming call is dispatched by method
 * name to logger setup, one of five log levels, a log-path query or a platform-version query.
 * getLogPath answers with an error while IKLog has no config, and the log calls report false only
 * when no arguments were sent.
 */
package app.log;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.logger.config.IKLogConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import androidx.annotation.NonNull;

public class InkeLogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * These are the method names the Dart side must send; the single letters select the debug,
     * error, info, verbose and warn levels.
     */
    public static final String METHOD_DEBUG = "d";
    public static final String METHOD_ERROR = "e";
    public static final String METHOD_GET_LOG_PATH = "getLogPath";
    public static final String METHOD_GET_PLATFORM_VERSION = "getPlatformVersion";
    public static final String METHOD_INFO = "i";
    public static final String METHOD_INIT = "init";
    public static final String METHOD_VERBOSE = "v";
    public static final String METHOD_WARN = "w";

    public MethodChannel channel;


    /**
     * Reaches the current Application by calling the framework's ActivityThread.currentApplication
     * through reflection, without needing a Context. Any reflection failure is printed, and null
     * is returned whenever no application is obtained.
     */
    private Application findApplication() {
        Application application = null;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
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

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one used on the Dart side. onDetachedFromEngine relies
        // on this field having been set here first.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case METHOD_GET_PLATFORM_VERSION:
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                break;
            case METHOD_INIT:
                // call.argument reads from a map, so init expects its arguments as a map of named
                // settings. Each setting present overrides the matching IKLogConfig field, and
                // absent ones keep its defaults.
                if (call.arguments != null) {
                    final IKLogConfig logConfig = new IKLogConfig();
                    if (call.argument("bizName") != null) {
                        logConfig.bizName = (String)call.argument("bizName");
                    }
                    if (call.argument("cachePath") != null) {
                        logConfig.cachePath = (String)call.argument("cachePath");
                    }
                    if (call.argument("logPath") != null) {
                        logConfig.logPath = (String)call.argument("logPath");
                    }
                    if (call.argument("logLevel") != null) {
                        // These casts need exact types: logLevel must arrive as an Integer and
                        // showLog as a Boolean. Otherwise a ClassCastException escapes the
                        // handler.
                        logConfig.logLevel = (int)call.argument("logLevel");
                    }
                    if (call.argument("namePrefix") != null) {
                        logConfig.namePreFix = (String)call.argument("namePrefix");
                    }
                    if (call.argument("showLog") != null) {
                        logConfig.showLog = (boolean)call.argument("showLog");
                    }
                    if (call.argument("maxLogSize") != null) {
                        // small Dart ints arrive as Integer, larger ones as Long
                        logConfig.maxLogSize = ((Number)call.argument("maxLogSize")).longValue();
                    }

                    IKLog.init(findApplication(), logConfig, null);
                    result.success(true);
                } else {
                    // The error code is the string "-1", the same code getLogPath sends when no
                    // config exists.
                    result.error(String.valueOf(-1), "arguments can not be null!", "arguments can not be null!");
                }

                break;

            case METHOD_VERBOSE:
                // Any non-null argument is logged through its toString(), so a map is written in
                // Java's own rendering, such as {a=1}.
                if(call.arguments!=null){
                    IKLog.v(call.arguments.toString());
                    result.success(true);
                }else{
                    result.success(false);
                }

                break;
            case METHOD_DEBUG:
                if(call.arguments!=null){
                    IKLog.d(call.arguments.toString());
                    result.success(true);
                }else{
                    result.success(false);
                }

                break;
            case METHOD_ERROR:
                if(call.arguments!=null){
                    IKLog.e(call.arguments.toString());
                    result.success(true);
                }else{
                    result.success(false);
                }
                break;
            case METHOD_WARN:
                if(call.arguments!=null){
                    IKLog.w(call.arguments.toString());
                    result.success(true);
                }else{
                    result.success(false);
                }

                break;
            case METHOD_INFO:
                if(call.arguments!=null){
                    IKLog.i(call.arguments.toString());
                    result.success(true);
                }else{
                    result.success(false);
                }

                break;
            case METHOD_GET_LOG_PATH:
                if (IKLog.getLoggerConfig() != null) {
                    // A configured but empty logPath falls back to the app's files directory plus
                    // "/log"; for example, a files directory of /x/files gives /x/files/log.
                    if(!TextUtils.isEmpty(IKLog.getLoggerConfig().logPath)){
                        result.success(IKLog.getLoggerConfig().logPath);
                    }else{
                        result.success(findApplication().getFilesDir()+"/log");
                    }

                } else {
                    result.error(String.valueOf(-1), "You should init IKLog first!", "You should init IKLog first!");
                }
                break;
            default:
                // Unknown method names are reported back so that the Dart call fails with
                // MissingPluginException.
                result.notImplemented();
                break;
        }

    }
}
