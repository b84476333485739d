// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Carries channel traffic between the host and Dart. The stand-in has no Dart and no codec: values
 * pass as plain Java objects, and the host side (tests) plays Dart through the methods below. None
 * of these members is in the real embedding, whose messenger sends encoded bytes instead.
 *
 * <p>Used by {@link MethodChannel} and {@link EventChannel}: {@link #putMethodHandler},
 * {@link #putStreamHandler}, {@link #sendToDart}.
 *
 * <p>Test side: {@link #callMethod} calls a method on a channel as Dart would and returns a
 * {@link MethodReply} that is filled in when the handler answers (at once, later on the main
 * looper, or from another thread); {@link #listen} / {@link #cancel} start and stop listening on an
 * event channel, and the returned {@link EventLog} records what the plugin sent;
 * {@link #callsToDart} lists the calls the plugins made to Dart with invokeMethod.
 */
public interface BinaryMessenger {
    /** Sets the handler of calls on the channel; null removes it. */
    void putMethodHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sets the stream handler of the event channel; null removes it. */
    void putStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Records a call the host makes to Dart on the channel. */
    void sendToDart(String channel, String method, Object arguments);

    /**
     * Calls the method as Dart would. With no handler on the channel the reply is notImplemented
     * (Dart would see MissingPluginException); a RuntimeException from the handler becomes the
     * error ("error", its message, its stack trace) when nothing was replied yet.
     */
    MethodReply callMethod(String channel, String method, Object arguments);

    /**
     * Starts listening on the event channel as Dart would: a stream already active is cancelled
     * first (onCancel(null)), then onListen(arguments, sink) runs. Throws IllegalStateException when
     * no stream handler is set on the channel.
     */
    EventLog listen(String channel, Object arguments);

    /** Stops listening (onCancel(arguments)); false when no stream was active. */
    boolean cancel(String channel, Object arguments);

    /** The calls made to Dart with invokeMethod so far, on every channel, oldest first. */
    List<SentCall> callsToDart();

    /** The calls made to Dart on one channel, oldest first. */
    List<SentCall> callsToDart(String channel);

    boolean hasStreamHandler(String channel);

    /**
     * The answer to one {@link #callMethod}; it is the Result handed to the handler, so it can be
     * answered once only, as the real one.
     */
    final class MethodReply implements MethodChannel.Result {
        private final CountDownLatch answered = new CountDownLatch(1);
        private String kind;
        private Object result;
        private String errorCode;
        private String errorMessage;
        private Object errorDetails;

        @Override
        public void success(Object result) {
            submit("success", result, null, null, null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit("error", null, errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            submit("notImplemented", null, null, null, null);
        }

        private synchronized void submit(String kind, Object result, String errorCode,
                String errorMessage, Object errorDetails) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.kind = kind;
            this.result = result;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
            answered.countDown();
        }

        /** Waits up to timeoutMillis for the answer; true once answered. */
        public boolean await(long timeoutMillis) throws InterruptedException {
            return answered.await(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        public synchronized boolean isDone() {
            return kind != null;
        }

        public synchronized boolean isSuccess() {
            return "success".equals(kind);
        }

        public synchronized boolean isError() {
            return "error".equals(kind);
        }

        public synchronized boolean isNotImplemented() {
            return "notImplemented".equals(kind);
        }

        /** The success value. */
        public synchronized Object result() {
            return result;
        }

        public synchronized String errorCode() {
            return errorCode;
        }

        public synchronized String errorMessage() {
            return errorMessage;
        }

        public synchronized Object errorDetails() {
            return errorDetails;
        }

        @Override
        public synchronized String toString() {
            if (kind == null) {
                return "MethodReply{pending}";
            }
            if ("error".equals(kind)) {
                return "MethodReply{error " + errorCode + ": " + errorMessage + ", " + errorDetails + "}";
            }
            return "MethodReply{" + kind + ("success".equals(kind) ? " " + result : "") + "}";
        }
    }

    /**
     * The sink handed to onListen; it records every event sent while the stream is active. After
     * a cancel (or a new listen) further events are dropped, as Dart would not get them.
     */
    final class EventLog implements EventChannel.EventSink {
        private final List<Event> events = new ArrayList<>();
        private boolean active = true;

        @Override
        public void success(Object event) {
            add(new Event(false, event, null, null, null));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            add(new Event(true, null, errorCode, errorMessage, errorDetails));
        }

        private synchronized void add(Event event) {
            if (active) {
                events.add(event);
                notifyAll();
            }
        }

        /** Marks the stream as no longer listened to; the messenger calls it on cancel. */
        public synchronized void end() {
            active = false;
        }

        /** The events recorded so far, oldest first. */
        public synchronized List<Event> events() {
            return new ArrayList<>(events);
        }

        /** Waits up to timeoutMillis until at least count events were recorded. */
        public synchronized boolean await(int count, long timeoutMillis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (events.size() < count) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return true;
        }

        /** One event: a success value, or an error with code, message and details. */
        public static final class Event {
            public final boolean isError;
            public final Object value;
            public final String errorCode;
            public final String errorMessage;
            public final Object errorDetails;

            Event(boolean isError, Object value, String errorCode, String errorMessage,
                    Object errorDetails) {
                this.isError = isError;
                this.value = value;
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
                this.errorDetails = errorDetails;
            }

            @Override
            public String toString() {
                return isError ? "error " + errorCode + ": " + errorMessage + ", " + errorDetails
                        : "success " + value;
            }
        }
    }

    /** A call the host made to Dart with {@link MethodChannel#invokeMethod}. */
    final class SentCall {
        public final String channel;
        public final String method;
        public final Object arguments;

        public SentCall(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + "#" + method + "(" + arguments + ")";
        }
    }
}
