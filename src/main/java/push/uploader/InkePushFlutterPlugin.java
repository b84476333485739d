/*
 * Exposes a Flutter method channel named inke_push_with_uploader. Its only handled call, connect,
 * registers the diagnosis push listener and replies with the string success; any other method gets
 * notImplemented. onAttachedToEngine must run before the other callbacks, because it creates the
 * channel that onDetachedFromEngine dereferences.
 */
package push.uploader;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import androidx.annotation.NonNull;

import app.push.diagnosis.DiagnosisPushHandler;

public final class InkePushFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public FlutterPlugin.FlutterPluginBinding pluginBinding;
    public MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NotNull @NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        this.pluginBinding = flutterPluginBinding;
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_push_with_uploader");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NotNull @NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // Only the handler is cleared. The channel field keeps its instance until a later attach
        // replaces it with a new channel.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NotNull @NonNull MethodCall call, @NotNull @NonNull MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual(call.method, "connect")) {
            // Registration happens on every connect call, so repeated calls reach
            // DiagnosisPushHandler each time.
            registerPushListener();
            result.success("success");
        } else {
            result.notImplemented();
        }
    }

    private final void registerPushListener() {
        DiagnosisPushHandler.registerPushListener();
    }
}
