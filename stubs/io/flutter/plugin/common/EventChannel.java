// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.plugin.common;

/** A named channel over which the host sends a stream of events to Dart while Dart listens. */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler told when Dart starts and stops listening; null removes it. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.putStreamHandler(name, handler);
    }

    public interface StreamHandler {
        /** Dart started listening; events go to the sink until onCancel. */
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Lacks endOfStream(), which the real sink has.
     */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
