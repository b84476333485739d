/*
 * Connects a Flutter method channel to EncryptionUtils.INSTANCE. Once the plugin is attached to
 * the engine, each call with a known method name is sent to one method of that object, and the
 * method's return value comes back as the call's result. Calls with any other name are answered as
 * not implemented.
 */
package app.crypto;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import androidx.annotation.NonNull;

public final class SecurityToolPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The Dart side must open a channel with this same name for its calls to reach this
        // handler.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_security_tool");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Clearing the handler stops calls from reaching this plugin after detach. The channel
        // field itself is kept.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("stringEncrypt".equals(call.method)) {
            // arguments() casts the call's arguments to String, so a call with a non-string
            // argument throws ClassCastException here.
            String content = call.arguments();
            result.success(EncryptionUtils.INSTANCE.encrypt(content));
        } else if ("stringDecrypt".equals(call.method)) {
            String content = call.arguments();
            result.success(EncryptionUtils.INSTANCE.decrypt(content));
        } else if ("securityPhone".equals(call.method)) {
            String content = call.arguments();
            result.success(EncryptionUtils.INSTANCE.maskPhoneOrIdCard(content));
        } else if ("securityName".equals(call.method)) {
            String content = call.arguments();
            result.success(EncryptionUtils.INSTANCE.maskName(content));
        } else if ("securityIDCard".equals(call.method)) {
            String content = call.arguments();
            // Phone numbers and ID card numbers are handled by the same method.
            result.success(EncryptionUtils.INSTANCE.maskPhoneOrIdCard(content));
        } else {
            result.notImplemented();
        }
    }
}
