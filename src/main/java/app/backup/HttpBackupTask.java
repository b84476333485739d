/*
 * Polls a backup HTTP endpoint with the subscriber's subscribe request while a subscription is
 * pending, and feeds the decoded reply frames into the session. delaySubscribe sets subscribed
 * after a 3 s delay and starts doBackup. Each run reschedules itself 3 s after it finishes until
 * cancelSubscribe clears the flag. Polling starts when the channel goes inactive. It stops on a
 * successful non-unsubscribe SubscribeResult for the same subscribe id, or on shutdown. The other
 * listener callbacks only forward to ConnectionNotifier.
 */
package app.backup;

import android.os.SystemClock;
import android.text.TextUtils;

import app.cache.ConnectionTimeoutConfig;
import app.config.AppConfig;
import app.config.ConfigurationManager;
import app.connection.ConnectionListener;
import app.connection.InkeProtocol;
import unique.UniqueInboundHandler;
import unique.RecentIdWindow;
import unique.UniqueOutboundHandler;
import app.subscribe.Subscriber;
import app.util.AppLog;
import app.util.NetUtil;

import app.event.BackupEvent;
import app.event.SubscribeResult;
import connection.ConnManager;
import connection.Connection;
import fa.BodyDecodeHandler;
import fa.FrameDecoder;
import fa.FrameEncoder;
import address.ServerAddress;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import function.SeqConsumer;

/**
 * While subscribed, posts the subscribe request to a backup HTTP URI every 3 seconds
 * and feeds the decoded response messages into the connection.
 */
public class HttpBackupTask implements ConnectionListener {

    public static final String TAG = "HttpBackup";

    /**
     * Static, so runs from every task share one thread and a slow POST delays the others.
     */
    public static final ScheduledExecutorService scheduler
            = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, TAG));

    /**
     * Both futures and the flag are written from the caller's thread and from the scheduler
     * thread, hence volatile.
     */
    public volatile Future<?> subscribeFuture;
    public volatile Future<?> retryFuture = null;
    public volatile boolean subscribed = false;

    public final ConnManager channel;
    public final Connection protocolHandler;
    public final Subscriber subscriber;
    public final FrameDecoder decoder;
    public final BodyDecodeHandler recorder;
    public final UniqueInboundHandler filter;
    public final UniqueOutboundHandler backupSender;
    public final FrameEncoder encoder;

    public HttpBackupTask(ConnManager channel, Subscriber subscriber) {

        this.channel = channel;
        this.subscriber = subscriber;

        protocolHandler = channel.getSession();
        // The inbound filter and the outbound sender share the session's RecentIdWindow, so the
        // request and the duplicate check both use the ids the long connection has recorded.
        RecentIdWindow uniqueMsgCache = protocolHandler.getUniqueMsgCache();

        // Throws IllegalStateException if no AppConfig has been set.
        AppConfig config = ConfigurationManager.getConfig();

        decoder = new FrameDecoder(config.isStrict());
        recorder = new BodyDecodeHandler(protocolHandler);
        filter = new UniqueInboundHandler(uniqueMsgCache);
        backupSender = new UniqueOutboundHandler(uniqueMsgCache);
        encoder = new FrameEncoder();
    }

    private byte[] buildRequestBytes() {
        InkeProtocol request = subscriber.buildRequest(channel,
                Subscriber.SUBSCRIBE_ACTION, subscriber.getSubscribeId());
        // These fields are added before encoding so that they appear in the bytes sent.
        backupSender.attachMaxId(request);
        backupSender.addXid(request);
        return encoder.encode(request).array();
    }

    private void doBackup() {
        String sub_id = subscriber.getSubscribeId();

        // Checked first so that a cancelled task ends its chain of reschedules here.
        if (!subscribed) {
            AppLog.debug(TAG, "is cancel, subscribeID = " + sub_id);
            return;
        }

        if (protocolHandler.isShutdown()) {
            AppLog.debug(TAG, "conn hasShutdown, subscribeID = " + sub_id);
            return;
        }

        if (!NetUtil.isNetworkConnected(ConfigurationManager.getContext())) {
            AppLog.debug(TAG, "no network, subscribeID = " + sub_id);
            // This early return is outside the try, so it schedules its own retry. The finally
            // block covers only the returns inside the try.
            retryFuture = scheduler.schedule(this::doBackup, 3, TimeUnit.SECONDS);
            return;
        }

        String uri = HttpBackupManager.getBackupUri();
        if (TextUtils.isEmpty(uri)) {
            AppLog.warn(TAG, "single_backup_uri is empty, subscribeID = " + sub_id);
            retryFuture = scheduler.schedule(this::doBackup, 3, TimeUnit.SECONDS);
            return;
        }

        AppLog.debug(TAG, String.format(Locale.US,
                "HttpBackup -> single_backup_uri = %s, subscribeID = %s", uri, sub_id)
        );
        // elapsedRealtime is monotonic, so usedTime is not affected by wall-clock changes.
        long startTime = SystemClock.elapsedRealtime();
        try {
            byte[] requestBytes = buildRequestBytes();
            // The stored timeouts are in seconds; HttpURLConnection takes milliseconds.
            byte[] success = HttpPoster.post(ConnectionTimeoutConfig.HTTP_BACK_READ_TIMEOUT.load() * 1000,
                    ConnectionTimeoutConfig.HTTP_BACK_CONN_TIMEOUT.load() * 1000, uri, requestBytes);
            long usedTime = SystemClock.elapsedRealtime() - startTime;

            if (success == null) {
                return;
            }
            // Checked again because cancelSubscribe may run during the blocking POST. A late reply
            // is then dropped and no event is sent.
            if (subscribed) {
                int count = handleResponse(success);
                // count includes duplicate frames that were decoded but not delivered.
                channel.dispatch(new BackupEvent(true, count, "", usedTime));
            }
        } catch (Exception e) {
            // A non-200 reply arrives here as HttpPoster's IllegalStateException, e.g. with
            // message "rspCode: 404".
            channel.dispatch(new BackupEvent(false, 0, e.getMessage(), SystemClock.elapsedRealtime() - startTime));
            AppLog.warn(TAG, String.format(Locale.US,
                    "http 备份失败 error = %s, subscribeID = %s", e.getMessage(), sub_id));
        } finally {
            // Reschedules while still subscribed, including after an early return such as a null
            // response. A cancel during the POST leaves the next start to delaySubscribe; if
            // cancelSubscribe runs after this line, the next run exits on the subscribed check.
            if (subscribed) {
                retryFuture = scheduler.schedule(this::doBackup, 3, TimeUnit.SECONDS);
            }
        }
    }

    public void cancelSubscribe() {
        AppLog.info(TAG, "cancelSubscribe, subscribeID = " + subscriber.getSubscribeId());
        // The flag is cleared before the futures are cancelled, so a run already in progress does
        // not reschedule in its finally block.
        subscribed = false;
        NetUtil.cancelFuture(subscribeFuture);
        NetUtil.cancelFuture(retryFuture);
    }

    public void delaySubscribe() {
        AppLog.info(TAG, "delaySubscribe, subscribeID = " + subscriber.getSubscribeId());
        // Cancelling first keeps a single polling chain per task. Timing: the first run is at 3 s;
        // if its POST takes 2 s, the next run starts at about 8 s.
        cancelSubscribe();
        subscribeFuture = scheduler.schedule(() -> {
            subscribed = true;
            doBackup();
        }, 3, TimeUnit.SECONDS);
    }

    @Override
    public void onChannelInActive() {
        // When the long connection drops, backup polling starts after the 3 s delay.
        delaySubscribe();
    }

    @Override
    public void onUserEvent(Object msg) {
        if (!(msg instanceof SubscribeResult)) {
            return;
        }

        SubscribeResult result = (SubscribeResult) msg;
        // Results for another subscribe id are ignored.
        if (!TextUtils.equals(result.subscribeId, subscriber.getSubscribeId())) {
            return;
        }

        // Any successful result whose action is not unsubscribe stops the polling.
        if (result.action != Subscriber.UNSUBSCRIBE_ACTION && result.success) {
            cancelSubscribe();
        }
    }

    @Override
    public void onShutdown() {
        cancelSubscribe();
    }

    private int handleResponse(byte[] success) {
        String sub_id = subscriber.getSubscribeId();
        AppLog.debug(TAG, String.format(Locale.US, "success = %d, subscribeID = %s", success.length, sub_id));
        try {
            // A decode failure is logged and counted as 0, so the caller still dispatches a
            // success event. Frames accepted before the failure stay delivered.
            return decodeAndDispatch(success, new ResponseConsumer(protocolHandler));
        } catch (Exception e) {
            AppLog.error(TAG, "解析回执消息失败, subscribeID = " + sub_id, e);
        }
        return 0;
    }

    private int decodeAndDispatch(byte[] success, SeqConsumer<InkeProtocol> consumer) throws Exception {
        InkeProtocol msg;
        int count = 0;
        // Wraps the array without copying, and decode is repeated until it returns null.
        ByteBuf buf = Unpooled.wrappedBuffer(success);

        try {
            while ((msg = decoder.decode(null, buf)) != null) {
                count++;

                // Every decoded frame is recorded, duplicates included, before the filter runs.
                recorder.record(msg);
                // Messages already seen on the long connection are not delivered again
                if (filter.isDuplicate(msg)) {
                    continue;
                }
                AppLog.debug(TAG, String.format("http备份成功, subscribeID = %s, msg = %s", subscriber.getSubscribeId(), msg));
                consumer.accept(msg);
            }
        } finally {
            // Released even when decoding throws.
            ReferenceCountUtil.release(buf);
        }
        return count;
    }

    @Override
    public void onPacketReceived(InkeProtocol msg) {
        // This callback and the ones below only forward to ConnectionNotifier, with this task as
        // the source.
        app.connection.ConnectionNotifier.notifyPacketReceived(this, msg);
    }

    @Override
    public void onConnecting(ServerAddress ip, long time) {
        app.connection.ConnectionNotifier.notifyConnecting(this, ip, time);
    }

    @Override
    public void onLoginStart() {
        app.connection.ConnectionNotifier.notifyLoginStart(this);
    }

    @Override
    public void onLogoutStart() {
        app.connection.ConnectionNotifier.notifyLogoutStart(this);
    }

    @Override
    public void onConnectFailed(Throwable cause, long time) {
        app.connection.ConnectionNotifier.notifyConnectFailed(this, cause, time);
    }

    @Override
    public void onConnectSuccess(ServerAddress ip, long time) {
        app.connection.ConnectionNotifier.notifyConnectSuccess(this, ip, time);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        app.connection.ConnectionNotifier.notifyExceptionCaught(this, cause);
    }

    @Override
    public void onLoginSuccess(long sample) {
        app.connection.ConnectionNotifier.notifyLoginSuccess(this, sample);
    }

    @Override
    public void onLogoutSuccess() {
        app.connection.ConnectionNotifier.notifyLogoutSuccess(this);
    }
}
