/*
 * Connects to several server addresses at once and keeps the first that succeeds. connect picks up
 * to parallelCount distinct valid addresses from the callback, starts one Netty connect per
 * address and attaches a ConnectFutureListener to each. onConnectComplete lets the first success
 * cancel and close the others and notify the callback, closes the channels of later successes, and
 * reports failure only once every attempt has failed. The attempts of the latest connect are kept
 * in futures, which isConnecting, getChannel and cancel read under the instance lock.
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
import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.annotation.NonNull;
import androidx.annotation.GuardedBy;

import app.util.AppLog;
import app.util.NetUtil;

public class ParallelConnectStrategy implements ConnectStrategy {

    public static final String TAG = "ParallelConnectStrategy";

    /**
     * Upper bound on how many addresses one connect call tries; because it is static, it applies
     * to every instance.
     */
    public static volatile int parallelCount = 4;

    public final Context context;

    @GuardedBy("this")
    public volatile List<ChannelFuture> futures = Collections.emptyList();

    public ParallelConnectStrategy() {
        context = ConfigurationManager.getContext();
    }

    /**
     * Asks the callback for an address parallelCount times and keeps the valid ones; equal answers
     * collapse in the set, so with parallelCount 4 and answers A, B, A and one invalid address the
     * result is {A, B} and only two attempts start.
     */
    private Set<ServerAddress> selectAddresses(Connection call) {
        Set<ServerAddress> set = new HashSet<>();
        for (int i = 0; i < parallelCount; i++) {
            ServerAddress address = call.getConfigAtom();
            if (ServerAddress.isValid(address)) {
                set.add(address);
            }
        }
        return set;
    }

    @Override
    public synchronized boolean isConnecting() {
        // True while any attempt is still pending; with no attempts it returns false.
        for (ChannelFuture f : futures) {
            if (!f.isDone()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized Channel getChannel() {
        // Returns the first active channel in attempt order, or null if none is active.
        for (ChannelFuture f : futures) {
            if (f.channel() != null && f.channel().isActive()) {
                return f.channel();
            }
        }
        return null;
    }

    @Override
    public synchronized void connect(Bootstrap bootstrap, Connection callBack) {
        final long startTime = NetUtil.elapsedRealtime();
        callBack.notifyConnecting();
        // Without a network the failure is reported at once with a cost of zero, and no attempt
        // starts.
        if (!NetUtil.isNetworkConnected(context)) {
            AppLog.info(TAG, "网络未连接");
            callBack.notifyConnectFailed(new InkeConnException.NoNetWorkException(), 0);
            return;
        }

        final Set<ServerAddress> addresses = selectAddresses(callBack);
        if (addresses.isEmpty()) {
            callBack.notifyConnectFailed(new InkeConnException.InvalidConnAddressException("address is empty"), NetUtil.elapsedRealtime() - startTime);
            return;
        }

        // These are created per call and shared only by that call's listeners, so a later connect
        // never mixes its counts with an earlier one.
        final int total = addresses.size();
        final AtomicBoolean connected = new AtomicBoolean(false);
        final AtomicInteger failCount = new AtomicInteger(0);
        final List failures = new ArrayList();

        final List<ChannelFuture> futures = new ArrayList<>();
        for (final ServerAddress address : addresses) {
            AppLog.info(TAG, "start connect -> " + address.host + ":" + address.port);
            ChannelFuture future = bootstrap.connect(address.host, address.port);
            futures.add(future);
            // Listeners may run before this loop ends; cancelOthers takes the lock this method
            // holds, so a listener on another thread waits for every attempt to be added.
            future.addListener(new ConnectFutureListener(this, connected, address, futures, future, callBack, startTime, failCount, failures, total));
        }
        // Published only after every attempt has been added, so cancel and getChannel see the
        // whole set.
        this.futures = futures;
    }


    public void onConnectComplete(AtomicBoolean connected, ServerAddress address,
                                  List futures, ChannelFuture future1,
                                  Connection callBack, long startTime, AtomicInteger failCount, List failures, int total, Future future) throws Exception {
        if (future.isSuccess()) {
            // compareAndSet lets exactly one success win, even when listeners run on different
            // threads.
            if (connected.compareAndSet(false, true)) {
                AppLog.info(TAG, "first connection is Success -> " + address.host + ":" + address.port);
                synchronized (this) {
                    cancelOthers(futures, future1);
                }
                callBack.notifyConnected(address, NetUtil.elapsedRealtime() - startTime);
            } else {
                AppLog.info(TAG, "some one has connect success earlier -> " + address.host + ":" + address.port);
                // A success after the winner is not wanted, so its channel is closed.
                NetUtil.closeChannel(future1, TAG);
            }
        } else {
            AppLog.info(TAG, "connection fail -> " + address.host
                    + ":" + address.port + " Cause " + describeFailure(future));
            synchronized(this) {
                // Counting and recording under the lock keeps the shared list consistent; with
                // total 3, the third failure makes currentCount 3 and triggers the only failure
                // report, whose message lists all three causes. Attempts cancelled by a winner
                // also count here, but with one success the count stays below total.
                int currentCount = failCount.incrementAndGet();
                failures.add(describeFailure(future));
                if (currentCount == total) {
                    callBack.notifyConnectFailed(new InkeConnException(failures.toString()), NetUtil.elapsedRealtime() - startTime);
                }
            }
        }
    }

    /**
     * Gives a short text for a completed future: cancelled, the cause's message, or a fallback; a
     * cause with no message yields null.
     */
    private String describeFailure(Future<?> future) {
        if (future.isSuccess()) {
            return "success, impossible";
        } else if (future.isCancelled()) {
            return "cancelled";
        } else {
            Throwable throwable = future.cause();
            if (throwable != null) {
                return throwable.getMessage();
            } else {
                return "unknown fail";
            }
        }
    }

    /**
     * Cancels every pending attempt except current and passes each one to NetUtil.closeChannel; a
     * null current skips none.
     */
    private void cancelOthers(@NonNull List<ChannelFuture> futures,
                              ChannelFuture current) {
        for (ChannelFuture pre : futures) {
            if (pre == current) {
                continue;
            }
            if (!pre.isDone()) {
                pre.cancel(true);
            }
            NetUtil.closeChannel(pre, TAG);
        }
    }


    @Override
    public synchronized void cancel() {
        // Cancels and closes every attempt of the latest connect; cancelled attempts count as
        // failures, so once all are done the callback may get a failure report that lists them.
        cancelOthers(futures, null);
    }

}
