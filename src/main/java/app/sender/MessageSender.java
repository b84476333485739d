/*
 * Sends JSON requests over a connection manager and hands each reply to the request's callback.
 * Each request becomes a packet carrying its sequence number. An observer is added to the session
 * before sending; it picks out the reply with a matching sequence, parses its body as JSON or text
 * and reports it with the packet's result code. A timer on the config executor reports a timeout
 * if no reply comes. The returned handle cancels the send, the timer and the observer together. A
 * retrying variant wraps the callback to resend the same request after failures.
 */
package app.sender;

import app.config.AppConfig;
import app.config.ConfigurationManager;
import app.connection.ConnectionListener;
import app.connection.ConnectionNotifier;
import app.connection.InkeProtocol;
import json.JsonParser;
import json.JsonParser.ParseCallback;
import address.ServerAddress;
import app.util.AppLog;
import app.util.NetUtil;

import com.wellara.luban.comm.api.ConnCallback;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.quavatro.ingkee.logger.IKLog;

import connection.Connection;
import connection.ConnManager;
import connection.ResultCallback;

import function.Collector;

import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class MessageSender {

    public static final String TAG = "SendEx";

    /**
     * Decides which received packet answers a sent one; it is DefaultMatcher unless another
     * matcher is given.
     */
    public final MessageMatcher matcher;

    public final ConnManager transport;
    /**
     * Only its executor is used, to schedule timeouts and resends.
     */
    public final AppConfig scheduler;
    /**
     * Session taken once at construction; reply observers are added to and removed from it.
     */
    public final Connection dispatcher;

    public MessageSender(ConnManager transport) {
        this(transport, DefaultMatcher.INSTANCE);
    }

    public MessageSender(ConnManager transport, MessageMatcher matcher) {
        this.matcher = matcher;
        this.transport = transport;
        this.scheduler = ConfigurationManager.getConfig();
        this.dispatcher = transport.getSession();
    }

    /**
     * 实现超时重试机制
     */
    @Deprecated
    private CancelHandle sendWithRetry(SendRequest request) {
        // Requires a positive timeout, interval and retry count before anything is sent.
        NetUtil.checkState(request.timeoutSec > 0);
        NetUtil.checkArgument(request.retryIntervalSec > 0);
        NetUtil.checkArgument(request.retries > 0);

        // Counts failures already handled; it is shared by every attempt because all attempts
        // report to the same wrapper.
        final AtomicInteger attempt = new AtomicInteger(0);

        // 标记所有重试
        final List<CancelHandle> runs = new ArrayList<>();

        // 重建 callback,将失败的重试
        final ConnCallback callback = request.callback;
        // Replacing request.callback matters because sendRequest and the observer read it at
        // report time, so every attempt, first or resent, reports here; success goes straight to
        // the original callback.
        request.callback = (code, msg, data) -> {
            if (code == 0) {
                callback.onResponse(code, msg, data);
                return;
            }
            // With retries 3, the first three failures see cur 0, 1 and 2 and each schedules a
            // resend; the fourth sees 3 and reaches the original callback.
            int cur = attempt.getAndIncrement();
            if (cur < request.retries) {
                // retry
                final ScheduledFuture<?> f = scheduler.getExecutor().schedule(() -> {
                    final CancelHandle handle = sendRequest(request);
                    track(runs, handle);
                }, request.retryIntervalSec, TimeUnit.SECONDS);
                track(runs, CancelHandle.create(() -> {
                    if (!f.isDone()) {
                        f.cancel(true);
                    }
                }));
            } else {
                // give up
                callback.onResponse(code, msg, data);
            }
        };

        CancelHandle handle = sendRequest(request);
        track(runs, handle);

        // Cancels every tracked attempt and timer not already cancelled, holding the same monitor
        // as track so no handle is added while the list is walked.
        return new CancelHandle() {
            @Override
            public void cancel() {
                super.cancel();

                // 此时应该实现可重入加锁
                synchronized (MessageSender.this) {
                    for (CancelHandle run : runs) {
                        if (run.isCancelled()) {
                            continue;
                        }
                        run.cancel();
                    }
                }

            }
        };
    }

    /**
     * Sends once with a timeout; retries and retryIntervalSec are not used on this path.
     */
    public CancelHandle send(@NonNull SendRequest request) {
        return sendRequest(request);
    }

    /**
     * 发送请求并监听回包
     */
    private CancelHandle sendRequest(SendRequest request) {
        final InkeProtocol packet = buildPacket(request.sequence, request.body);
        // The send is passed as a Collector so listenReply can add its observer first; a transport
        // failure reports its code with the error message, or with an empty string when there is
        // no error.
        return listenReply(request, packet, () -> transport.send(packet, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                AppLog.warn(TAG, "发送成功, msg: " + request.tag);
            }

            @Override
            public void onFail(int code, @Nullable Throwable error, JSONObject result) {
                request.callback.onResponse(code, error == null ? "" : error.getMessage(), result);
            }
        }));
    }

    /**
     * 监听回包，并在超时后取消发送
     */
    private CancelHandle listenReply(@NonNull SendRequest request, @NonNull InkeProtocol sent, @NonNull Collector<Future<Void>> send) {
        final AtomicReference<ScheduledFuture<?>> timeout = new AtomicReference<>(null);

        final ConnectionListener observer = new ConnectionListener() {
            @Override
            public void onPacketReceived(InkeProtocol packet) {

                // Packets with another sequence are ignored, and the observer stays registered.
                if (!getMatcher(MessageSender.this).isSameSeq(sent, packet)) {
                    return;
                }

                IKLog.i(TAG, "收到上行消息回包，数据为：" + packet.toString());

                // Stops a pending timer so it does not also report a timeout after this reply.
                ScheduledFuture<?> s = timeout.get();
                if (s != null && !s.isDone()) {
                    s.cancel(true);
                }

                // Removed on the first matching reply, so later packets with the same sequence are
                // not reported again.
                getDispatcher(MessageSender.this).removeObserver(this);

                String str = packet.text;
                // A packet without a result code is reported with CODE_UNKNOWN, which is -1.
                int code = packet.rescode == null ? ResponseCallback.CODE_UNKNOWN : packet.rescode.getUnsignedValue();

                // JSON bodies go out as data with a plain message; text bodies are appended to the
                // message and data is null; NetUtil.isDefaultType chooses the success or failure
                // wording.
                JsonParser.parse(str, new ParseCallback() {
                    @Override
                    public void onJson(@NonNull JSONObject json) {
                        request.callback.onResponse(code, NetUtil.isDefaultType(packet) ? "成功" : "失败", json);
                    }

                    @Override
                    public void onText(@NonNull String str) {
                        request.callback.onResponse(code, (NetUtil.isDefaultType(packet) ? "成功：" : "失败：") + str, null);
                    }
                });
            }

            // Connection events are only forwarded to ConnectionNotifier along with this observer.
            @Override
            public void onLoginStart() {
                ConnectionNotifier.notifyLoginStart(this);
            }

            @Override
            public void onLogoutStart() {
                ConnectionNotifier.notifyLogoutStart(this);
            }

            @Override
            public void onChannelInActive() {
                ConnectionNotifier.notifyChannelInactive(this);
            }

            @Override
            public void onConnectFailed(Throwable cause, long time) {
                ConnectionNotifier.notifyConnectFailed(this, cause, time);
            }

            @Override
            public void onShutdown() {
                ConnectionNotifier.notifyShutdown(this);
            }

            @Override
            public void onConnectSuccess(ServerAddress address, long time) {
                ConnectionNotifier.notifyConnectSuccess(this, address, time);
            }

            @Override
            public void onExceptionCaught(Throwable cause) {
                ConnectionNotifier.notifyExceptionCaught(this, cause);
            }

            @Override
            public void onLoginSuccess(long time) {
                ConnectionNotifier.notifyLoginSuccess(this, time);
            }

            @Override
            public void onLogoutSuccess() {
                ConnectionNotifier.notifyLogoutSuccess(this);
            }

            @Override
            public void onUserEvent(Object ev) {
                ConnectionNotifier.notifyUserEvent(this, ev);
            }

            @Override
            public void onConnecting(ServerAddress address, long time) {
                ConnectionNotifier.notifyConnecting(this, address, time);
            }
        };

        // Registered before the send, so a fast reply is not missed.
        dispatcher.addObserver(observer);
        // A null future means no send happened, so the observer is removed and EMPTY is returned
        // without a timer.
        final Future<Void> f = send.get();
        if (f == null) {
            dispatcher.removeObserver(observer);
            return CancelHandle.EMPTY;
        }

        // 超时设置
        if (request.timeoutSec > 0) {
            // Reached only for a positive timeout; with zero or less, the observer waits until a
            // reply or a cancel.
            timeout.set(scheduler.getExecutor().schedule(() -> {
                // No reply came in time (a reply cancels this timer): a send still pending is
                // cancelled, the timeout reported and the observer removed.
                if (!f.isDone()) {
                    f.cancel(true);
                }
                request.callback.onResponse(ResponseCallback.CODE_SEND_ERROR, "发送超时", null);
                dispatcher.removeObserver(observer);
            }, request.timeoutSec, TimeUnit.SECONDS));
        }

        // Cancelling stops a pending send, detaches the observer and stops the timer; no callback
        // is invoked.
        return CancelHandle.create(() -> {
            if (!f.isDone()) {
                f.cancel(true);
            }

            dispatcher.removeObserver(observer);

            ScheduledFuture<?> s = timeout.get();
            if (s != null && !s.isDone()) {
                s.cancel(true);
            }
        });
    }

    public static MessageMatcher getMatcher(MessageSender messageSender) {
        return messageSender.matcher;
    }

    public static Connection getDispatcher(MessageSender messageSender) {
        return messageSender.dispatcher;
    }

    private InkeProtocol buildPacket(UInt16 seq, @NonNull JSONObject body) {
        // The transport serialises the body and creates a packet with the given sequence, the
        // value that replies are matched on.
        String text = transport.buildBody(body);
        InkeProtocol packet = transport.newPacket(seq);
        packet.text = text;
        return packet;
    }

    /**
     * 根据回包中的 err 字段回调失败
     */
    private void handleResponse(JSONObject response, ConnCallback callback) {
        // Example: {"b":{"err":5,"c":"busy"}} reports 5 and busy; err 0 or an absent err reports
        // nothing; a response with no b object reports CODE_SEND_ERROR.
        JSONObject b = response.optJSONObject("b");
        if (b != null) {
            int err = b.optInt("err");
            if (err != 0) {
                callback.onResponse(err, b.optString("c"), response);
            }
        } else {
            callback.onResponse(ResponseCallback.CODE_SEND_ERROR, "发送失败", response);
        }
    }

    private void track(List<CancelHandle> runs, CancelHandle pce) {
        // Uses the same monitor as the cancel loop in sendWithRetry, so additions from executor
        // threads and that loop do not interleave.
        synchronized (this) {
            runs.add(pce);
        }
    }

}
