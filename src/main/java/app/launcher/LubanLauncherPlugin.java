/*
 * Connects a Flutter method channel to Android: attaching to the engine creates the channel and
 * registers this object as its handler, and detaching clears the handler. Calls are routed by
 * method name. One method replies with the Android release string. The other turns a list of maps
 * into notification channel parameters and hands them to the startup initializer. Setup replies
 * true, a missing or empty list replies false, and any other method gets notImplemented.
 */
package app.launcher;

import android.app.NotificationManager;
import android.os.Build;

import com.wellara.luban.comm.api.NotificationChannelParams;
import com.quavatro.ingkee.logger.IKLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import sdk.startup.SdkInitializer;

/**
 * LubanLauncherPlugin
 */
public class LubanLauncherPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public static final String TAG = "LubanLauncherPlugin";

    public MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The name must match the one used on the Dart side, or calls never reach this handler.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "luban_launcher");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }


    /**
     * Carries the API 26 requirement because it calls createChannels, which is annotated the same
     * way.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                replyPlatformVersion(result);
                break;

            case "init":
                createChannels(call, result);
                break;


            default:
                result.notImplemented();
                break;
        }
    }


    private void replyPlatformVersion(@NonNull MethodChannel.Result result) {
        result.success("Android " + android.os.Build.VERSION.RELEASE);
    }

    /**
     * 根据 Flutter 传入的 channels 参数创建通知渠道
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @SuppressWarnings("unchecked")
    private void createChannels(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Object channels = call.argument("channels");
        // A missing argument fails instanceof like any non-list, so both cases end as false
        // without throwing.
        if (!(channels instanceof List) || ((List<?>) channels).isEmpty()) {
            IKLog.e(TAG, "通知消息通道配置参数错误，channels 必须是数组，且不能为空！");
            result.success(false);
            return;
        }

        NotificationChannelParams params = new NotificationChannelParams();

        for (Object info : (List<Object>) channels) {
            // Non-map entries are skipped, so a list holding only such entries still calls
            // setupChannels with empty params and replies true.
            if (info instanceof Map) {
                Map<String, Object> it = (Map<String, Object>) info;

                // A missing key passes null; a non-string value throws ClassCastException out of
                // the handler.
                NotificationChannelParams.ChannelInfo channel = new NotificationChannelParams.ChannelInfo(
                        (String) it.get("groupId"),
                        (String) it.get("groupName"),
                        (String) it.get("channelId"),
                        (String) it.get("channelName")
                );

                Integer importance = (Integer) it.get("importance");
                // Example: an absent value or 6 becomes IMPORTANCE_UNSPECIFIED and the channel is
                // added as built; 3 goes through withImportance(3).
                if (importance == null || importance == 6) {
                    // 用这个值代表不设置
                    importance = NotificationManager.IMPORTANCE_UNSPECIFIED;
                }

                params.add(importance == NotificationManager.IMPORTANCE_UNSPECIFIED ? channel : channel.withImportance(importance));
            }
        }
        SdkInitializer.getInstance().setupChannels(params);
        result.success(true);
    }


}
