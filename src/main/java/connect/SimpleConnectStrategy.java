/*
 * Connects to a single address taken from the callback and reports the result of that one Netty
 * connect as connected, cancelled or failed. The latest attempt is kept in future, which
 * isConnecting, getChannel and cancel read under the instance lock.
 */
package connect;

import address.ServerAddress;

import android.content.Context;

import com.wellara.luban.comm.conn.core.InkeConnException;

import app.config.ConfigurationManager;

import connection.Connection;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import androidx.annotation.GuardedBy;

import function.Maybe;

import app.util.AppLog;
import app.util.NetUtil;

public class SimpleConnectStrategy implements ConnectStrategy {

    public static final String TAG = "SimpleConnectStrategy";

    public Context context;

    @GuardedBy("this")
    public ChannelFuture future;

    public SimpleConnectStrategy() {
        context = ConfigurationManager.getContext();
    }

    @Override
    public void connect(Bootstrap bootstrap, Connection callBack) {
        final long startTime = NetUtil.elapsedRealtime();
        callBack.notifyConnecting();
        // With no network or an invalid address, failure is reported with cost zero and no connect
        // starts, so any earlier future stays in place.
        if (!NetUtil.isNetworkConnected(context)) {
            AppLog.info(TAG, "网络未连接");
            callBack.notifyConnectFailed(new InkeConnException.NoNetWorkException(), 0);
            return;
        }
        final ServerAddress address = callBack.getConfigAtom();
        if (!ServerAddress.isValid(address)) {
            callBack.notifyConnectFailed(new InkeConnException.InvalidConnAddressException("host invalid"), 0);
            return;
        }

        synchronized(this) {
            // The listener may fire before future is assigned below; getChannel, which the login
            // started by channelActive calls, waits for the assignment.
            ChannelFuture f = bootstrap.connect(address.host, address.port).addListener(future -> {
                // Cost is measured from the start of connect, so it includes the network and
                // address checks.
                final long cost = NetUtil.elapsedRealtime() - startTime;
                if (future.isSuccess()) {
                    callBack.notifyConnected(address, cost);
                } else if(future.isCancelled()){
                    callBack.notifyConnectCanceled(address, cost);
                } else {
                    callBack.notifyConnectFailed(future.cause(), cost);
                }
            });
            this.future = f;
        }
    }

    @Override
    public synchronized boolean isConnecting() {
        // False before the first connect and once the attempt has completed, whatever the outcome.
        return future != null && !future.isDone();
    }

    @Override
    public synchronized Channel getChannel() {
        // Yields the attempt's channel only if it is active; otherwise, including before any
        // connect, it yields null.
        return (Channel) Maybe.ofNullable(future)
                .map(ChannelFromFuture.INSTANCE)
                .filter(ActiveChannelPredicate.INSTANCE)
                .orElseGet(() -> null);
    }

    @Override
    public synchronized void cancel() {
        // Does nothing before the first connect; otherwise it cancels a pending attempt, and if
        // that succeeds the listener reports a cancellation, and it closes the channel in either
        // case.
        if (future == null) {
            return;
        }

        if (!future.isDone()) {
            future.cancel(true);
        }

        NetUtil.closeChannel(future, TAG);
    }
}
