/*
 * Listens to connection lifecycle events, logging each under its tag and counting connect
 * attempts, successes, total connect cost and received packets. Timestamps from
 * NetUtil.elapsedRealtime are taken at connect success, login start and logout start, so later
 * events can log elapsed times. Login and logout success are forwarded to ConnectionNotifier.
 * Every other handler is synchronized on the instance so the counters and timestamps change
 * together.
 */
package app.stats;

import app.connection.ConnectionListener;

import app.connection.ConnectionNotifier;

import app.connection.InkeProtocol;

import app.protocol.ResultCodes;

import app.util.AppLog;
import app.util.NetUtil;

import address.ServerAddress;

public class ConnectionStats implements ConnectionListener {
    public final String tag;

    public int receivedMsgCount = 0;
    /**
     * Set at each login start. The inactive and first-packet logs subtract it.
     */
    public long activeSince;
    /**
     * Overwritten on every connect success, so the first-packet log measures from the latest
     * success.
     */
    public long firstActiveTime;
    /**
     * Incremented in onLogoutStart, which also stamps lastConnectStart.
     */
    public int connectAttempts = 0;
    public int connectSuccesses = 0;
    /**
     * Sums the cost values passed in. The compound assignment narrows each long cost to int.
     */
    public int connectCostTotal = 0;

    /**
     * 上次请求连接的时间
     */
    public volatile long lastConnectStart = -1;


    public ConnectionStats(String tag) {
        this.tag = tag;
    }


    @Override
    public synchronized void onChannelInActive() {
        AppLog.info(tag, "onChannelInActive() called");
        long inactiveTime = NetUtil.elapsedRealtime();
        // The logged active time spans from the last onLoginStart to this call.
        AppLog.info(tag, "active time: " + (inactiveTime - activeSince) + ", receiveMsgCount: " + receivedMsgCount);
    }

    @Override
    public synchronized void onConnecting(ServerAddress addr, long cost) {
        AppLog.info(tag, "onConnectCanceled() called with: addr = [" + addr + "], cost = [" + cost + "]");
    }

    @Override
    public synchronized void onConnectFailed(Throwable cause, long cost) {
        AppLog.info(tag, "onConnectFailed() called with: cause = [" + cause + "], cost = [" + cost + "]");
    }

    @Override
    public synchronized void onConnectSuccess(ServerAddress addr, long cost) {
        AppLog.info(tag, "onConnectSuccess，addr: " + addr + ", cost: " + cost);
        firstActiveTime = NetUtil.elapsedRealtime();
        ++connectSuccesses;
        connectCostTotal += cost;
    }

    @Override
    public synchronized void onExceptionCaught(Throwable cause) {
        AppLog.info(tag, "onExceptionCaught() called with: cause = [" + cause + "]");
    }

    @Override
    public synchronized void onUserEvent(Object evt) {
        AppLog.info(tag, "onUserEvent() called with: evt = [" + evt + "]");
    }

    @Override
    public synchronized void onLoginStart() {
        AppLog.info(tag, "onChannelActive() called");
        activeSince = NetUtil.elapsedRealtime();
    }

    @Override
    public void onLoginSuccess(long cost) {
        // Not synchronized, since it reads and writes no counters and only hands this instance to
        // ConnectionNotifier.
        ConnectionNotifier.notifyLoginSuccess(this, cost);
    }

    @Override
    public synchronized void onLogoutStart() {
        // Before the first call lastConnectStart is -1, so the first logged interval equals the
        // current elapsed time plus one.
        AppLog.info(tag, "onConnectStart() called, cost since last connect: " + (NetUtil.elapsedRealtime() - lastConnectStart));
        lastConnectStart = NetUtil.elapsedRealtime();
        ++connectAttempts;
    }

    @Override
    public void onLogoutSuccess() {
        ConnectionNotifier.notifyLogoutSuccess(this);
    }

    @Override
    public synchronized void onPacketReceived(InkeProtocol pkt) {
        ++receivedMsgCount;

        // receivedMsgCount is never reset, so this timing is logged once per instance, not once
        // per connection.
        if (receivedMsgCount == 1) {
            // 只记录一次就行了
            long now = NetUtil.elapsedRealtime();
            AppLog.info(tag, "receive first msg, cost since connected: " + (now - firstActiveTime) + ", cost since last active: " + (now - activeSince));
        }

        // Packets with a non-success result code are already counted above. Here they only add a
        // warning.
        if (!pkt.rescode.equals(ResultCodes.SUCCESS)) {
            AppLog.warn(tag, "收到resCode不成功的消息: " + pkt);
        }
    }

    @Override
    public synchronized void onShutdown() {
        AppLog.info(tag, "onShutdown() called");
        AppLog.info(tag, "stat: total receiveMsgCount: " + receivedMsgCount + ", totalConnectTimes: " + connectAttempts + ", successConnectTimes: " + connectSuccesses);
    }

}
