/*
 * Keeps a logged-in connection alive by sending a heartbeat packet on a fixed schedule, and turns
 * each heartbeat reply into a round-trip-time event. onLoginSuccess starts one repeating task on
 * the config's executor, and logout success or onShutdown cancels it. Each successful send stores
 * its time in lastHeartbeatTime. onPacketReceived subtracts that time from the current time when a
 * reply with the heartbeat command arrives, and publishes the result through connection.dispatch.
 * heartbeatTask is read and written only inside the two synchronized start and stop methods.
 */
package app.heartbeat;

import app.config.AppConfig;
import app.connection.ConnectionListener;
import app.connection.ConnectionNotifier;
import app.connection.InkeProtocol;
import app.protocol.CommandIds;
import app.util.AppLog;
import app.util.NetUtil;

import com.wellara.luban.comm.conn.core.uint.UInt16;

import connection.ConnManager;
import connection.ResultCallback;

import address.ServerAddress;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.lock.qual.GuardedBy;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * 心跳处理器。
 *
 * 1. 登录成功后启动定时心跳任务
 * 2. 定期发送心跳包
 * 3. 收到心跳回包时计算往返时间（RTT）并分发 {@link RttEvent}
 * 4. 登出成功或 onShutdown 时停止心跳任务
 */
public class HeartbeatHandler implements ConnectionListener {
    /**
     * Log tag passed to every AppLog call in this class.
     */
    public static final String TAG = "Heartbeat";

    /**
     * Builds outgoing packets, sends them and publishes RttEvent objects.
     */
    public final ConnManager connection;
    /**
     * Supplies both the executor that runs the beats and heartbeatInterval, the period in seconds.
     */
    public final AppConfig scheduler;
    /**
     * Set once at construction; it is used both to build outgoing heartbeats and to recognise
     * their replies in onPacketReceived.
     */
    public final UInt16 heartbeatCommand;

    /** 上次心跳发送成功的时间 */
    public volatile long lastHeartbeatTime = NetUtil.elapsedRealtime();

    /** 定时心跳任务 */
    @GuardedBy("this")
    public volatile ScheduledFuture<?> heartbeatTask;

    /**
     * Construction only stores collaborators; nothing is sent until onLoginSuccess starts the
     * schedule.
     */
    public HeartbeatHandler(ConnManager connection, AppConfig scheduler) {
        this.connection = connection;
        this.scheduler = scheduler;
        this.heartbeatCommand = CommandIds.HEARTBEAT;
    }

    /**
     * Runs on the executor thread once per period. Only a successful send moves lastHeartbeatTime,
     * so a failed send leaves the previous send time in place for the next RTT calculation.
     */
    private void sendHeartbeat() {
        AppLog.info(TAG, "发送心跳, conn:" + connection);
        InkeProtocol packet = connection.newPacket(heartbeatCommand);

        connection.send(packet, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                AppLog.debug(TAG, "send heartbeat success");
                // Written from the send callback and read in onPacketReceived; the field is
                // volatile, so the other thread sees the new value.
                lastHeartbeatTime = NetUtil.elapsedRealtime();
            }

            @Override
            public void onFail(int code, @Nullable Throwable e, JSONObject json) {
                // A failure is only logged; the scheduled task keeps running, and the next period
                // tries again.
                AppLog.error(TAG, "send heartbeat failed, code: " + code, e);
            }
        });
    }

    /**
     * Shares the instance lock with stopHeartbeat, so a start and a stop cannot interleave between
     * the null check and the assignment.
     */
    private synchronized void startHeartbeat() {
        if (heartbeatTask != null) {
            return;
        }
        // The null check above makes repeated login successes a no-op, so at most one task runs.
        // The first beat comes after 2 s, then every scheduler.heartbeatInterval seconds.
        // scheduleAtFixedRate rejects a period of 0 or less.
        heartbeatTask = scheduler.getExecutor()
                .scheduleAtFixedRate(this::sendHeartbeat, 2, scheduler.heartbeatInterval, TimeUnit.SECONDS);
    }

    /**
     * Safe to call when no task is running; only the log line then takes effect.
     */
    private synchronized void stopHeartbeat() {
        AppLog.debug(TAG, "stop heartbeat, conn:" + connection);
        if (heartbeatTask != null) {
            // cancel(true) also interrupts a sendHeartbeat that is in progress at that moment.
            heartbeatTask.cancel(true);
            // Clearing the field lets the null guard in startHeartbeat schedule a fresh task after
            // the next login success.
            heartbeatTask = null;
        }
    }

    // ========================================================================
    // ConnectionListener 事件处理
    // ========================================================================

    @Override
    public void onConnecting(ServerAddress serverAddress, long connectionId) {
        // Connection events other than login, logout, packets and onShutdown are only
        // forwarded to ConnectionNotifier.
        ConnectionNotifier.notifyConnecting(this, serverAddress, connectionId);
    }

    @Override
    public void onConnectSuccess(ServerAddress serverAddress, long connectionId) {
        ConnectionNotifier.notifyConnectSuccess(this, serverAddress, connectionId);
    }

    @Override
    public void onConnectFailed(Throwable cause, long connectionId) {
        ConnectionNotifier.notifyConnectFailed(this, cause, connectionId);
    }

    @Override
    public void onLoginStart() {
        ConnectionNotifier.notifyLoginStart(this);
    }

    @Override
    public void onLoginSuccess(long serverTime) {
        // 登录成功，启动心跳
        startHeartbeat();
    }

    /**
     * Heartbeats continue during logout and stop only once onLogoutSuccess arrives.
     */
    @Override
    public void onLogoutStart() {
    }

    @Override
    public void onLogoutSuccess() {
        // 登出成功，停止心跳
        stopHeartbeat();
    }

    @Override
    public void onPacketReceived(InkeProtocol protocol) {
        // Packets with any other command are ignored by this listener.
        if (protocol.cmd.equals(this.heartbeatCommand)) {
            AppLog.debug(TAG, "接收到心跳回包: " + protocol.rescode);

            // 计算 RTT
            long rttMillis = NetUtil.elapsedRealtime() - lastHeartbeatTime;

            // Example: the last successful send is at 10000 ms and the reply arrives at 10045 ms,
            // so an RttEvent carrying 45 is dispatched.
            connection.dispatch(new RttEvent(rttMillis));
        }
    }

    @Override
    public void onShutdown() {
        // 停止心跳
        stopHeartbeat();
    }

    @Override
    public void onChannelInActive() {
        ConnectionNotifier.notifyChannelInactive(this);
    }

    @Override
    public void onUserEvent(Object evt) {
        ConnectionNotifier.notifyUserEvent(this, evt);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        ConnectionNotifier.notifyExceptionCaught(this, cause);
    }
}
