/*
 * Tracks whether uploads are currently succeeding by listening to every send strategy it was
 * given. startMonitor registers this object as the global send callback on each non-null strategy,
 * and stopMonitor unregisters it. In between, onSuccess and onFailure set mRecentSuccessFlag,
 * which hasRecentSuccess reads.
 */
package com.quavatro.ingkee.tracker.monitor;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.monitor.base.Monitor;
import com.quavatro.ingkee.tracker.send.base.SendCallback;
import com.quavatro.ingkee.tracker.send.base.SendStrategy;

import java.util.concurrent.atomic.AtomicBoolean;

import androidx.annotation.NonNull;

/**
 * 功能描述：发送状态监控器
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SendMonitor implements SendCallback, Monitor {
    @NonNull
    public final SendStrategy[] mSendStrategies;
    @NonNull
    public final AtomicBoolean mWorkingFlag = new AtomicBoolean(false);
    /**
     * Holds the outcome of the latest reported send: true after onSuccess and false after
     * onFailure. onRetry leaves it unchanged, and it is false until any result arrives.
     */
    @NonNull
    public final AtomicBoolean mRecentSuccessFlag = new AtomicBoolean(false);

    public SendMonitor(@NonNull SendStrategy[] sendStrategies) {
        mSendStrategies = sendStrategies;
    }

    public boolean hasRecentSuccess() {
        return mRecentSuccessFlag.get();
    }

    @Override
    public boolean isWorking() {
        return mWorkingFlag.get();
    }

    @Override
    public void onRetry(@NonNull String errorMsg) {
    }

    @Override
    public void onFailure(@NonNull String errorMsg) {
        mRecentSuccessFlag.set(false);
    }

    @Override
    public void onSuccess() {
        mRecentSuccessFlag.set(true);
    }

    @Override
    public void startMonitor() {
        // The compare-and-set lets only the first start after a stop register, so a second call
        // while working does nothing and the callback is never added twice. Null array slots are
        // skipped, here and in stopMonitor.
        if (mWorkingFlag.compareAndSet(false, true)) {
            for (int i = 0, length = mSendStrategies.length; i < length; ++i) {
                SendStrategy sendStrategy = mSendStrategies[i];
                if (sendStrategy != null) {
                    sendStrategy.registerGlobalSendCallback(this);
                }
            }
        }
    }

    @Override
    public void stopMonitor() {
        if (mWorkingFlag.compareAndSet(true, false)) {
            for (int i = 0, length = mSendStrategies.length; i < length; ++i) {
                SendStrategy sendStrategy = mSendStrategies[i];
                if (sendStrategy != null) {
                    sendStrategy.unregisterGlobalSendCallback(this);
                }
            }
        }
    }
}
