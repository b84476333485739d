/*
 * Sends events at once while keeping a stored copy until the outcome is known. It falls back to
 * the non-real-time strategy when sending is off or the attempt needs a retry. With sending
 * disabled, the array goes straight to mUnrealTimeSendStrategy for storage and later batch upload.
 * Otherwise, on the executor, the data is written to a fresh chunk of the priority's storage zone
 * and sent through the base class. The chunk is then cleared on success or handed to the
 * non-real-time strategy on retry or failure.
 */
package com.quavatro.ingkee.tracker.send;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.send.base.SendCallback;
import com.quavatro.ingkee.tracker.send.base.SendStrategy;
import com.quavatro.ingkee.tracker.storage.TrackerDataPersistenceStrategy;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 功能描述：实时上报
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RealTimeSendStrategy extends SendStrategy {
    @NonNull
    public final UnrealTimeSendStrategy mUnrealTimeSendStrategy;
    @NonNull
    public final ScheduledExecutorService mScheduledExecutorService;

    public RealTimeSendStrategy(@NonNull UnrealTimeSendStrategy unrealTimeSendStrategy,
                                @NonNull ScheduledExecutorService scheduledExecutorService) {
        mUnrealTimeSendStrategy = unrealTimeSendStrategy;
        mScheduledExecutorService = scheduledExecutorService;
    }

    /**
     * Returns null when no persistence strategy is set up yet; the send then goes ahead without a
     * stored copy.
     */
    private @Nullable
    KVChunk newRunTimeIsolateStorageChunk(@NonNull TrackerPriority priority) {
        TrackerDataPersistenceStrategy persistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
        return (persistenceStrategy != null)
                ? persistenceStrategy.decideStorageZone(priority).subEmptyChunk() : null;
    }

    @Override
    public void send(@NonNull TrackerData[] trackerDataArray, @NonNull TrackerPriority priority, @Nullable SendCallback callback) {
        if (!isEnable()) {
            TrackerLogger.v("RealTimeSendStrategy: 埋点开关未打开, 实时埋点转非实时埋点");
            mUnrealTimeSendStrategy.send(trackerDataArray, priority, callback);
            return;
        }

        mScheduledExecutorService.submit(() -> {
            // The copy is written before sending, so the events stay in storage until the callback
            // clears the chunk or hands it over.
            final KVChunk chunk = newRunTimeIsolateStorageChunk(priority);
            if (chunk != null) {
                chunk.add(trackerDataArray);
            }
            // Calls the base-class send rather than this override, which would store another copy
            // and submit again instead of making the request.
            super.send(trackerDataArray, priority, new SendCallback() {
                @Override
                public void onRetry(@NonNull String errorMsg) {
                    dispatchRetryEvent(errorMsg, callback);

                    // The stored chunk is merged into the non-real-time zone; without one, the raw
                    // array is stored instead, so the events are kept either way. No callback is
                    // passed, so the caller hears nothing about the later upload.
                    if (chunk != null) {
                        mUnrealTimeSendStrategy.send(chunk, priority, null);
                    } else {
                        mUnrealTimeSendStrategy.send(trackerDataArray, priority, null);
                    }
                }

                @Override
                public void onFailure(@NonNull String errorMsg) {
                    if (callback != null) {
                        callback.onFailure(String.format("实时埋点发送失败: msg=%s", errorMsg));
                    }
                    final String msg = String.format("实时埋点发送失败, 将转为非实时埋点, priority=%s, count=%s", priority.name(), trackerDataArray.length);
                    // Failure reports to the caller first and then goes through onRetry. The
                    // caller therefore gets both the failure message and the retry event, and the
                    // data still moves to non-real-time storage.
                    onRetry(msg);
                    TrackerLogger.v(String.format("RealTimeSendStrategy:  %s", msg));
                }

                @Override
                public void onSuccess() {
                    if (chunk != null) {
                        chunk.clearAll();
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    TrackerLogger.v(String.format("RealTimeSendStrategy:  实时埋点发送成功, priority=%s, count=%s", priority.name(), trackerDataArray.length));
                }
            });
        });
    }

    @Override
    public void send(@NonNull KVChunk chunk, @NonNull TrackerPriority priority, @Nullable SendCallback callback) {
        // Only the TrackerData array overload works here; chunk and string-list input throw.
        throw new UnsupportedOperationException("暂不支持该方法");
    }

    @Override
    public void send(@NonNull List<String> messages, @NonNull TrackerPriority priority, @Nullable SendCallback callback) {
        throw new UnsupportedOperationException("暂不支持该方法");
    }
}
