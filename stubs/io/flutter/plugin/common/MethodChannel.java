// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.plugin.common;

/**
 * A named channel for method calls between the host and Dart. Values pass as plain Java objects;
 * there is no message codec in the stand-in.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for calls from Dart on this channel; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.putMethodHandler(name, handler);
    }

    /** Calls a method on the Dart side of this channel, without waiting for an answer. */
    public void invokeMethod(String method, Object arguments) {
        // Only recorded for callsToDart; the real channel encodes and sends it.
        messenger.sendToDart(name, method, arguments);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call; exactly one of these must be called, once. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
