/*
 * Sends subscribe and unsubscribe requests for one id over a connection manager and reports each
 * outcome to the caller's callback. subscribe registers a backup task and a listener on the
 * session, then sends at once if a channel is active; otherwise the backup task delays the send.
 * Each send goes through doSubscribe or doUnsubscribe, which on send success set a volatile
 * in-flight flag and arm the shared timeout debouncer. A matching BUSINESS_CMD packet clears the
 * flag and cancels the timer, while the timer clears the flag and dispatches a TimeoutEvent. The
 * caller's callback sits in an AtomicReference, so the first of send failure, timeout or reply
 * answers it.
 */
package app.subscribe;

import address.ServerAddress;
import app.backup.HttpBackupTask;
import app.config.AppConfig;
import app.config.ConfigurationManager;
import app.connection.ConnectionListener;
import app.connection.ConnectionNotifier;
import app.connection.InkeProtocol;
import app.event.SubscribeRequest;
import app.event.SubscribeResult;
import app.event.UnsubscribeRequest;
import app.protocol.CommandIds;
import app.util.AppLog;
import app.util.NetUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import backoff.Debouncer;
import backoff.TimeoutEvent;

import connection.ConnManager;
import connection.Connection;
import connection.ResultCallback;

import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.uint.UInt16;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to and unsubscribes from a live id over the long connection.
 */
public class Subscriber implements ConnectionListener {
    /**
     * Command words written first in the request body; the three values select subscribe,
     * unsubscribe and resubscribe, and SubscribeResult carries the one used.
     */
    public static final UInt16 SUBSCRIBE_ACTION = UInt16.fromInt(256);
    public static final UInt16 UNSUBSCRIBE_ACTION = UInt16.fromInt(512);
    public static final UInt16 RESUBSCRIBE_ACTION = UInt16.fromInt(768);

    /** tag used for communication log */
    public final String logTag = "Subscriber-" + System.identityHashCode(this);
    /**
     * Builds and sends the request packets and dispatches the request, result and timeout events
     * that the inner listeners react to.
     */
    public final ConnManager channel;
    /**
     * The channel's session, fixed at construction; observers added here receive login, packet and
     * user events, and hasActiveChannel decides whether a request goes out immediately.
     */
    public final Connection eventBus;

    /**
     * A single debouncer used by both the subscribe and the unsubscribe paths: doSubscribe and
     * doUnsubscribe call schedule on it, and replies and shutdown call cancel.
     */
    public final Debouncer timeoutChecker;

    // 订阅/退订的ID
    public final String subscribeId;

    /**
     * Each flag is set only after a send succeeds and is cleared by the reply handler or the
     * timeout, so a BUSINESS_CMD packet counts as a reply only while its flag is up; volatile so
     * the timer task and the listener callbacks see each other's writes.
     */
    public volatile boolean subscribed, unsubscribed;
    /**
     * Kept so that unsubscribe can remove this listener and stop later logins from re-subscribing.
     */
    public volatile ConnectionListener subscribeListener;
    /**
     * Kept so that unsubscribe can remove it and cancel any delayed subscribe it still holds.
     */
    public volatile HttpBackupTask backupTask;

    /**
     * @param subscribeId    the subscribeId of address to subscribe
     */
    public Subscriber(ConnManager channel, String subscribeId) {
        this.subscribeId = subscribeId;
        this.channel = channel;
        AppConfig config = ConfigurationManager.getConfig();
        this.eventBus = channel.getSession();
        // The timeout length is read from the global config once, here, and is in milliseconds.
        this.timeoutChecker = new Debouncer(config.getExecutor(), config.getSubscribeTimeout(), TimeUnit.MILLISECONDS);
    }

    public String getSubscribeId() {
        return subscribeId;
    }

    public void subscribe(final ResultCallback callback) {
        if (channel == null)
            return;

        // Assigns backupTask and registers it in one step; unsubscribe later removes it and
        // cancels its delayed subscribe.
        eventBus.addObserver(backupTask = new HttpBackupTask(channel, this));

        // Re-sends on each login, as a resubscribe if the channel went inactive before, using an
        // empty callback so only the first callback is answered, and only once: by the first
        // send's failure, a timeout or a reply, whichever comes first.
        final AtomicReference<ResultCallback> pendingCallback = new AtomicReference<>(callback);
        eventBus.addObserver(subscribeListener = new ConnectionListener() {
            // Set when a SubscribeRequest event arrives, which doSubscribe dispatches after
            // handing off the packet; the reply's cost time is measured from it.
            private long requestTime;
            // Never reset once set, so every login after the first inactive channel sends
            // RESUBSCRIBE_ACTION.
            private boolean channelInactive;
            // Reported in SubscribeResult, so a reply is tagged with the command word that was
            // last sent.
            private UInt16 action = SUBSCRIBE_ACTION; // the first request, sent below

            @Override
            public void onLoginStart() {
                action = channelInactive ? RESUBSCRIBE_ACTION : SUBSCRIBE_ACTION;
                // Login-time sends pass EMPTY_CALLBACK, so their send failures never reach the
                // caller's callback.
                Subscriber.subscribeOn(Subscriber.this, channel, action, ResultCallback.EMPTY_CALLBACK);
            }

            @Override
            public void onChannelInActive() {
                channelInactive = true;
            }

            @Override
            public void onUserEvent(Object event) {
                if (event instanceof SubscribeRequest) {
                    // Restarts the clock on each request event, so costTime covers only the latest
                    // send.
                    requestTime = NetUtil.elapsedRealtime();
                } else if (event instanceof TimeoutEvent && ((TimeoutEvent) event).type == 2) {
                    // type 2 is the subscribe timeout dispatched by doSubscribe
                    // Each callback fires at most once; clearing it stops a later reply from
                    // reporting again after a timeout.
                    ResultCallback pending = pendingCallback.getAndSet(null);
                    if (null != pending) {
                        // A timeout reports code 1001 with an empty JSON object as the body.
                        pending.onFail(1001, new InkeConnException("\u53d1\u9001\u6d88\u606f\u8d85\u65f6"), new JSONObject());
                    }
                }
            }

            @Override
            public void onPacketReceived(final InkeProtocol protocol) {
                // The packet is taken as the reply only while subscribed is set, that is after a
                // send succeeded and before the timeout fired; clearing it first makes a second
                // BUSINESS_CMD packet be ignored.
                if (CommandIds.BUSINESS_CMD.equals(protocol.cmd) && isSubscribed(Subscriber.this)) {
                    setSubscribed(Subscriber.this, false);

                    Subscriber.getTimeoutChecker(Subscriber.this).cancel();

                    // isDefaultType decides success, and the SubscribeResult is dispatched before
                    // any callback runs.
                    boolean ret = NetUtil.isDefaultType(protocol);
                    long costTime = NetUtil.elapsedRealtime() - requestTime;
                    Subscriber.getChannel(Subscriber.this).dispatch(new SubscribeResult(action, ret, protocol.rescode, costTime, Subscriber.subscribeIdOf(Subscriber.this)));

                    // json stays null when the text is not valid JSON, and that null is what
                    // onSuccess or onFail receives.
                    JSONObject json = null;

                    try {
                        json = new JSONObject(protocol.text);
                    } catch (JSONException e) {
                        AppLog.info(getLogTag(Subscriber.this), "subscribe parse fail: " + e.getMessage() + "--subscribeID = " + Subscriber.subscribeIdOf(Subscriber.this));
                    }

                    // Taking the callback here keeps a later timeout from answering again; it is
                    // already null if a send failure or a timeout answered first.
                    ResultCallback pending = pendingCallback.getAndSet(null);
                    if (ret) {
                        if (null != pending) {
                            pending.onSuccess(json);
                        }
                        AppLog.info(getLogTag(Subscriber.this), "subscribe success, prepared for business. Oh Ye!, subscribeID = " + Subscriber.subscribeIdOf(Subscriber.this));
                    } else {
                        if (null != pending) {
                            // A server-side failure reports code 3002 with the response's rescode
                            // in the message and the parsed body, if any.
                            pending.onFail(3002, new InkeConnException("\u670d\u52a1\u7aef\u9519\u8bef:" + protocol.rescode), json);
                        }
                        AppLog.warn(getLogTag(Subscriber.this), String.format(Locale.US, "subscribe fail, back msg = %s", protocol));
                    }
                }
            }

            // The remaining events are only forwarded to ConnectionNotifier, with this inner
            // listener as the source.
            @Override
            public void onLoginSuccess(long tookMs) {
                ConnectionNotifier.notifyLoginSuccess(this, tookMs);
            }

            @Override
            public void onLogoutStart() {
                ConnectionNotifier.notifyLogoutStart(this);
            }

            @Override
            public void onLogoutSuccess() {
                ConnectionNotifier.notifyLogoutSuccess(this);
            }

            @Override
            public void onShutdown() {
                // Cancelling here means no TimeoutEvent follows a shutdown, although subscribed
                // keeps its value.
                Subscriber.getTimeoutChecker(Subscriber.this).cancel();
            }

            @Override
            public void onConnecting(ServerAddress serverAddress, long connectionSchedule) {
                ConnectionNotifier.notifyConnecting(this, serverAddress, connectionSchedule);
            }

            @Override
            public void onConnectSuccess(ServerAddress serverAddress, long tookMs) {
                ConnectionNotifier.notifyConnectSuccess(this, serverAddress, tookMs);
            }

            @Override
            public void onConnectFailed(Throwable cause, long tookMs) {
                ConnectionNotifier.notifyConnectFailed(this, cause, tookMs);
            }

            @Override
            public void onExceptionCaught(Throwable cause) {
                ConnectionNotifier.notifyExceptionCaught(this, cause);
            }
        });

        if (eventBus.hasActiveChannel()) {
            // The first send goes through failOnce, so its send failure reaches the caller but its
            // send success does not; a reply or a timeout answers it through the listener above.
            subscribeOn(this, channel, SUBSCRIBE_ACTION, failOnce(pendingCallback));
        } else {
            // Nothing is sent here; the backup task's delaySubscribe and the next login start
            // drive the first send.
            backupTask.delaySubscribe();
        }
    }

    /**
     * Detaches the subscribe listener and the backup task so that later logins stop
     * re-subscribing, then registers an unsubscribe listener and sends once if a channel is
     * active.
     */
    public void unsubscribe(final ResultCallback callback) {
        if (channel == null) {
            return;
        }

        if (null != subscribeListener) {
            eventBus.removeObserver(subscribeListener);
            subscribeListener = null;
        }

        if (null != backupTask) {
            eventBus.removeObserver(backupTask);
            // cancelSubscribe stops any delayed subscribe the backup task still has pending.
            backupTask.cancelSubscribe();
            backupTask = null;
        }

        // The caller's callback is answered once: by the first send's failure, a timeout or a
        // reply, whichever comes first.
        final AtomicReference<ResultCallback> pendingCallback = new AtomicReference<>(callback);
        eventBus.addObserver(new ConnectionListener() {
            private long requestTime;

            @Override
            public void onShutdown() {
                Subscriber.getTimeoutChecker(Subscriber.this).cancel(); //取消subscribe的timeout逻辑
            }

            @Override
            public void onLoginStart() {
                // Every login start re-sends the unsubscribe with EMPTY_CALLBACK until a
                // successful reply removes this listener.
                Subscriber.unsubscribeOn(Subscriber.this, channel, ResultCallback.EMPTY_CALLBACK);
            }

            @Override
            public void onLogoutStart() {
                ConnectionNotifier.notifyLogoutStart(this);
            }

            @Override
            public void onUserEvent(Object event) {
                if (event instanceof UnsubscribeRequest) {
                    // doUnsubscribe dispatches this event, so costTime runs from the latest
                    // unsubscribe send.
                    requestTime = NetUtil.elapsedRealtime();
                } else if (event instanceof TimeoutEvent && ((TimeoutEvent) event).type == 3) {
                    // type 3 is the unsubscribe timeout dispatched by doUnsubscribe
                    ResultCallback pending = pendingCallback.getAndSet(null);
                    if (null != pending) {
                        // An unsubscribe timeout reports code 3004 with a null body.
                        pending.onFail(3004, new InkeConnException("\u53d1\u9001\u6d88\u606f\u8d85\u65f6"), null);
                    }
                }
            }

            @Override
            public void onPacketReceived(InkeProtocol protocol) {
                // Same reply gate as for subscribe: the unsubscribed flag is up only between a
                // successful send and its timeout.
                if (CommandIds.BUSINESS_CMD.equals(protocol.cmd) && isUnsubscribed(Subscriber.this)) {
                    setUnsubscribed(Subscriber.this, false);

                    Subscriber.getTimeoutChecker(Subscriber.this).cancel();

                    boolean ret = NetUtil.isDefaultType(protocol);
                    long costTime = NetUtil.elapsedRealtime() - requestTime;
                    Subscriber.getChannel(Subscriber.this).dispatch(new SubscribeResult(UNSUBSCRIBE_ACTION, ret, protocol.rescode, costTime, Subscriber.subscribeIdOf(Subscriber.this)));

                    JSONObject json = null;

                    try {
                        json = new JSONObject(protocol.text);
                    } catch (JSONException e) {
                        AppLog.info(getLogTag(Subscriber.this), "unSubscribe parse fail: " + e.getMessage() + "--subscribeID = " + Subscriber.subscribeIdOf(Subscriber.this));
                    }

                    ResultCallback pending = pendingCallback.getAndSet(null);
                    if (ret) {
                        AppLog.info(getLogTag(Subscriber.this), "unSubscribe success, subscribeID = " + Subscriber.subscribeIdOf(Subscriber.this));
                        if (null != pending) {
                            pending.onSuccess(json);
                        }
                        // The listener removes itself only on success; after a failure it stays
                        // and retries at the next login start.
                        Subscriber.getEventBus(Subscriber.this).removeObserver(this);
                    } else {
                        if (null != pending) {
                            // A server-side failure also uses code 3004, so a caller tells it from
                            // a timeout only by the exception and the body.
                            pending.onFail(3004, new InkeConnException("\u670d\u52a1\u7aef\u9519\u8bef:" + protocol.rescode), json);
                        }
                        AppLog.warn(getLogTag(Subscriber.this), String.format(Locale.US, "unSubscribe fail, back msg = %s", protocol));
                    }
                }
            }

            @Override
            public void onLogoutSuccess() {
                ConnectionNotifier.notifyLogoutSuccess(this);
            }

            @Override
            public void onChannelInActive() {
                ConnectionNotifier.notifyChannelInactive(this);
            }

            @Override
            public void onConnecting(ServerAddress serverAddress, long connectionSchedule) {
                ConnectionNotifier.notifyConnecting(this, serverAddress, connectionSchedule);
            }

            @Override
            public void onConnectSuccess(ServerAddress serverAddress, long tookMs) {
                ConnectionNotifier.notifyConnectSuccess(this, serverAddress, tookMs);
            }

            @Override
            public void onConnectFailed(Throwable cause, long tookMs) {
                ConnectionNotifier.notifyConnectFailed(this, cause, tookMs);
            }

            @Override
            public void onExceptionCaught(Throwable cause) {
                ConnectionNotifier.notifyExceptionCaught(this, cause);
            }

            @Override
            public void onLoginSuccess(long costTime) {
                ConnectionNotifier.notifyLoginSuccess(this, costTime);
            }
        });

        // Without an active channel nothing is sent now; this listener's onLoginStart sends it
        // later, and no send failure reaches the caller.
        if (eventBus.hasActiveChannel()) {
            unsubscribeOn(this, channel, failOnce(pendingCallback));
        }
    }

    /**
     * Wraps a BUSINESS_CMD packet whose body is the command word and four length-prefixed strings;
     * paramsText becomes the live id and the topic takes its last two characters, e.g. 12345 gives
     * topic_45.
     */
    @NonNull
    public InkeProtocol buildRequest(ConnManager channel, UInt16 cmdWord, String paramsText) {
        SubscribeParams params = SubscribeParams.forLiveId(paramsText);
        InkeProtocol protocol = channel.newPacket(CommandIds.BUSINESS_CMD);
        // give cmd_word and encoded params to this protocol.
        protocol.body = SubscribeParams.encode(cmdWord, params);
        return protocol;
    }

    /**
     * The outer Subscriber only forwards each connection event to ConnectionNotifier with itself
     * as the source; the subscribe and unsubscribe work lives in the inner listeners.
     */
    @Override
    public void onLoginStart() {
        ConnectionNotifier.notifyLoginStart(this);
    }

    @Override
    public void onLoginSuccess(long costTime) {
        ConnectionNotifier.notifyLoginSuccess(this, costTime);
    }

    @Override
    public void onLogoutStart() {
        ConnectionNotifier.notifyLogoutStart(this);
    }

    @Override
    public void onLogoutSuccess() {
        ConnectionNotifier.notifyLogoutSuccess(this);
    }

    @Override
    public void onShutdown() {
        ConnectionNotifier.notifyShutdown(this);
    }

    @Override
    public void onChannelInActive() {
        ConnectionNotifier.notifyChannelInactive(this);
    }

    @Override
    public void onConnecting(ServerAddress serverAddress, long connectionSchedule) {
        ConnectionNotifier.notifyConnecting(this, serverAddress, connectionSchedule);
    }

    @Override
    public void onConnectSuccess(ServerAddress serverAddress, long tookMs) {
        ConnectionNotifier.notifyConnectSuccess(this, serverAddress, tookMs);
    }

    @Override
    public void onConnectFailed(Throwable cause, long tookMs) {
        ConnectionNotifier.notifyConnectFailed(this, cause, tookMs);
    }

    @Override
    public void onUserEvent(Object event) {
        ConnectionNotifier.notifyUserEvent(this, event);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        ConnectionNotifier.notifyExceptionCaught(this, cause);
    }

    @Override
    public void onPacketReceived(InkeProtocol protocol) {
        ConnectionNotifier.notifyPacketReceived(this, protocol);
    }

    /**
     * Hands the packet to send and then dispatches SubscribeRequest, so the listeners start their
     * clock even if the send later fails.
     */
    private void doSubscribe(final ConnManager channel, final UInt16 action, final ResultCallback callback) {
        AppLog.info(logTag, String.format(Locale.US, "channel active, start subscribe, subscribeID = %s, action = %s", subscribeId, action));

        channel.send(buildRequest(channel, action, subscribeId), new ResultCallback() {
            @Override
            public void onSuccess(JSONObject text) {
                // The flag goes up and the timer is armed only once the packet is sent; if no
                // reply clears them in time, the task lowers the flag and dispatches TimeoutEvent
                // type 2, which the subscribe listener turns into code 1001.
                setSubscribed(Subscriber.this, true);
                AppLog.info(logTag, String.format(Locale.US, "subscribe send success, subscribeID = %s, action = %s", subscribeId, action));

                Subscriber.getTimeoutChecker(Subscriber.this).schedule(() -> {
                    setSubscribed(Subscriber.this, false);
                    AppLog.warn(logTag, String.format(Locale.US, "subscribe timeout, subscribeID = %s, action = %s", subscribeId, action));
                    channel.dispatch(new TimeoutEvent(2, Subscriber.getTimeoutChecker(Subscriber.this).delayMillis()));
                });
            }

            @Override
            public void onFail(int code, @Nullable Throwable cause, final JSONObject body) {
                AppLog.error(logTag, String.format(Locale.US, "subscribe send fail, subscribeID = %s, action = %s", subscribeId, action), cause);
                // A send failure goes straight to the given callback; the flag stays down and no
                // timer is armed.
                if (null != callback) {
                    callback.onFail(code, cause, body);
                }
            }
        });
        channel.dispatch(new SubscribeRequest(subscribeId));
    }

    private void doUnsubscribe(final ConnManager channel, final ResultCallback callback) {
        AppLog.info(logTag, String.format(Locale.US, "channel active, start unSubscribe, subscribeID = %s", subscribeId));

        channel.send(buildRequest(channel, UNSUBSCRIBE_ACTION, subscribeId), new ResultCallback() {
            @Override
            public void onSuccess(final JSONObject text) {
                // As for subscribe, but the timeout dispatches type 3, which the unsubscribe
                // listener turns into code 3004.
                setUnsubscribed(Subscriber.this, true);
                AppLog.info(logTag, String.format(Locale.US, "unSubscribe send success, subscribeID = %s", subscribeId));

                Subscriber.getTimeoutChecker(Subscriber.this).schedule(() -> {
                    setUnsubscribed(Subscriber.this, false);
                    AppLog.warn(logTag, String.format(Locale.US, "unSubscribe timeout, subscribeID = %s", subscribeId));
                    channel.dispatch(new TimeoutEvent(3, Subscriber.getTimeoutChecker(Subscriber.this).delayMillis()));
                });
            }

            @Override
            public void onFail(int code, @Nullable Throwable cause, final JSONObject payload) {
                AppLog.error(logTag, String.format(Locale.US, "unSubscribe send fail, subscribeID = %s", subscribeId), cause);
                if (null != callback) {
                    callback.onFail(code, cause, payload);
                }
            }
        });
        channel.dispatch(new UnsubscribeRequest(subscribeId));
    }

    /** Hands a send failure to the pending callback if nothing has answered it yet. */
    private static ResultCallback failOnce(final AtomicReference<ResultCallback> pendingCallback) {
        // onSuccess is empty because a successful send alone is not an answer; the reply or the
        // timeout completes the caller's callback.
        return new ResultCallback() {
            @Override
            public void onFail(int code, @Nullable Throwable cause, JSONObject body) {
                ResultCallback pending = pendingCallback.getAndSet(null);
                if (null != pending) {
                    pending.onFail(code, cause, body);
                }
            }

            @Override
            public void onSuccess(JSONObject body) {
            }
        };
    }

    /**
     * Static accessors over this instance's methods and fields; the inner listeners call them with
     * Subscriber.this.
     */
    public static void subscribeOn(Subscriber subscriber, ConnManager channel, UInt16 action, ResultCallback callback) {
        subscriber.doSubscribe(channel, action, callback);
    }

    public static void unsubscribeOn(Subscriber subscriber, ConnManager channel, ResultCallback callback) {
        subscriber.doUnsubscribe(channel, callback);
    }

    public static String getLogTag(Subscriber sub) {
        return sub.logTag;
    }

    public static String subscribeIdOf(Subscriber sub) {
        return sub.subscribeId;
    }

    /**
     * Returns the same flag it stores.
     */
    public static boolean setSubscribed(Subscriber sub, boolean flag) {
        sub.subscribed = flag;
        return flag;
    }

    public static boolean isSubscribed(Subscriber sub) {
        return sub.subscribed;
    }

    public static Debouncer getTimeoutChecker(Subscriber sub) {
        return sub.timeoutChecker;
    }

    public static ConnManager getChannel(Subscriber sub) {
        return sub.channel;
    }

    public static boolean setUnsubscribed(Subscriber sub, boolean flag) {
        sub.unsubscribed = flag;
        return flag;
    }

    public static boolean isUnsubscribed(Subscriber sub) {
        return sub.unsubscribed;
    }

    public static Connection getEventBus(Subscriber sub) {
        return sub.eventBus;
    }
}
