/*
 * Netty listener that carries the state of one parallel connection attempt and, when that
 * attempt's future completes, passes that state and the completed future to
 * ParallelConnectStrategy.onConnectComplete. One listener is built per address. connected,
 * failCount, failures, futures and total are the same objects for all listeners of one connect
 * call, so the strategy can pick out the first success and the last failure.
 */
package connect;

import address.ServerAddress;

import connection.Connection;

import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConnectFutureListener implements GenericFutureListener {

    private final ParallelConnectStrategy strategy;
    private final AtomicBoolean connected;
    private final ServerAddress address;
    private final List futures;
    private final ChannelFuture future;
    private final Connection callback;
    /**
     * Taken once before any attempt starts, so every cost reported to the callback is measured
     * from the start of the whole connect call.
     */
    private final long startTime;
    private final AtomicInteger failCount;
    private final List failures;
    /**
     * Number of distinct addresses tried; the single failure report fires when failCount reaches
     * it.
     */
    private final int total;

    public ConnectFutureListener(ParallelConnectStrategy strategy, AtomicBoolean connected, ServerAddress address,
                                 List futures, ChannelFuture future, Connection callback,
                                 long startTime, AtomicInteger failCount,
                                 List failures, int total) {
        this.strategy = strategy;
        this.connected = connected;
        this.address = address;
        this.futures = futures;
        this.future = future;
        this.callback = callback;
        this.startTime = startTime;
        this.failCount = failCount;
        this.failures = failures;
        this.total = total;
    }

    @Override
    public final void operationComplete(Future _future) throws Exception {
        strategy.onConnectComplete(connected, address, futures,
                future, callback,
                startTime, failCount,
                failures, total, _future);
    }
}
