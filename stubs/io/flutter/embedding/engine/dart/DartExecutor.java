// Stand-in for the Flutter embedding (io.flutter:flutter_embedding), which is not on Maven Central.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Runs Dart for an engine and is its messenger. No Dart runs in the stand-in; the host side drives
 * the channels through the {@link BinaryMessenger} methods. The public no-argument constructor is
 * not in the real embedding: it lets a test make a messenger without an engine (e.g. for a legacy
 * {@code registerWith(Registrar)}).
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers =
            new ConcurrentHashMap<>();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final List<SentCall> sent = new CopyOnWriteArrayList<>();

    public DartExecutor() {
    }

    @Override
    public void putMethodHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void putStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streams.remove(channel);
        } else {
            streams.put(channel, new Stream(handler));
        }
    }

    @Override
    public void sendToDart(String channel, String method, Object arguments) {
        sent.add(new SentCall(channel, method, arguments));
    }

    @Override
    public MethodReply callMethod(String channel, String method, Object arguments) {
        MethodReply reply = new MethodReply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.e(TAG + "#" + channel, "Failed to handle method call", e);
            if (!reply.isDone()) {
                reply.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        }
        return reply;
    }

    @Override
    public EventLog listen(String channel, Object arguments) {
        Stream stream = streams.get(channel);
        if (stream == null) {
            throw new IllegalStateException("No stream handler on channel " + channel);
        }
        synchronized (stream) {
            if (stream.active != null) {
                stream.active.end();
                stream.active = null;
                stream.handler.onCancel(null);
            }
            EventLog sink = new EventLog();
            stream.active = sink;
            try {
                stream.handler.onListen(arguments, sink);
            } catch (RuntimeException e) {
                sink.end();
                stream.active = null;
                // The exception reaches the test that called listen; Flutter's EventChannel
                // instead catches it, logs it and answers Dart's listen with an "error" envelope.
                throw e;
            }
            return sink;
        }
    }

    @Override
    public boolean cancel(String channel, Object arguments) {
        Stream stream = streams.get(channel);
        if (stream == null) {
            return false;
        }
        synchronized (stream) {
            if (stream.active == null) {
                // Flutter's EventChannel answers a cancel with no active stream with an "error"
                // reply to Dart; here the test only gets false.
                return false;
            }
            stream.active.end();
            stream.active = null;
            stream.handler.onCancel(arguments);
            return true;
        }
    }

    @Override
    public List<SentCall> callsToDart() {
        return new ArrayList<>(sent);
    }

    @Override
    public List<SentCall> callsToDart(String channel) {
        List<SentCall> calls = new ArrayList<>();
        for (SentCall call : sent) {
            if (call.channel.equals(channel)) {
                calls.add(call);
            }
        }
        return calls;
    }

    @Override
    public boolean hasStreamHandler(String channel) {
        return streams.containsKey(channel);
    }

    /** A stream handler and the sink of the listen now active on it, if any. */
    private static final class Stream {
        final EventChannel.StreamHandler handler;
        EventLog active;

        Stream(EventChannel.StreamHandler handler) {
            this.handler = handler;
        }
    }
}
