/*
 * Stores events per priority and uploads them in batches on a timer instead of at once. The send
 * overloads only add an array or merge a chunk into the storage zone chosen for the priority. The
 * first such call starts three fixed-rate tasks, one per priority. Each task isolates the newest
 * stored data into chunks and sends their values as one string list through the base class. It
 * clears the chunks on success and merges them back into the accumulation zone on failure, so a
 * later run retries them.
 */
package com.quavatro.ingkee.tracker.send;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.send.base.SendCallback;
import com.quavatro.ingkee.tracker.send.base.SendStrategy;
import com.quavatro.ingkee.tracker.storage.TrackerDataPersistenceStrategy;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;
import com.quavatro.ingkee.tracker.storage.base.StorageChunk;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 功能描述：非实时上报
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UnrealTimeSendStrategy extends SendStrategy {
    //非实时埋点默认上报间隔（秒）
    public static final int DEFAULT_SEND_INTERVAL = 20;
    //非实时埋点默认上报多级间隔（秒）
    public static final int FIRST_DELAY_DIFF_STEP = 5;
    public static final int DEFAULT_MAX_SEND_NUMBER_OF_CUMULATED_PARTITION = 200;
    public static final int DEFAULT_THRESHOLD_CUMULATED_PARTITION = 200;

    @NonNull
    public final ScheduledExecutorService mScheduledExecutorService;
    public final AtomicBoolean initialized = new AtomicBoolean(false);

    public UnrealTimeSendStrategy(@NonNull ScheduledExecutorService scheduledExecutorService) {
        mScheduledExecutorService = scheduledExecutorService;
    }

    /**
     * Subclasses override this to add setup; it is reached through lazyInitIfNeed on the first
     * send.
     */
    public void doInit() {
        delayThenScheduleSend();
    }

    @Override
    public void send(@NonNull TrackerData[] trackerDataArray, @NonNull TrackerPriority priority, @Nullable SendCallback callback) {
        // The callback is not used: nothing goes out here, the events are only stored and leave
        // with the next scheduled run for this priority.
        lazyInitIfNeed();
        final TrackerDataPersistenceStrategy persistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
        if (persistenceStrategy == null) {
            TrackerLogger.e("UnrealTimeSendStrategy: iktracker未初始化, 无法发送非实时埋点");
            return;
        }
        persistenceStrategy.decideStorageZone(priority).add(trackerDataArray);
        TrackerLogger.v("UnrealTimeSendStrategy: 新增非实时埋点, count=" + trackerDataArray.length);
    }

    @Override
    public void send(@NonNull KVChunk chunk, @NonNull TrackerPriority priority, @Nullable SendCallback callback) {
        lazyInitIfNeed();
        final TrackerDataPersistenceStrategy persistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
        if (persistenceStrategy == null) {
            TrackerLogger.e("UnrealTimeSendStrategy: iktracker未初始化, 无法发送非实时埋点");
            return;
        }
        // The whole chunk is merged into the priority's zone; RealTimeSendStrategy uses this to
        // hand over its stored copy after a real-time send needs a retry.
        persistenceStrategy.decideStorageZone(priority).mergeChuck(chunk);
        TrackerLogger.v("UnrealTimeSendStrategy: 新增非实时埋点, count=" + chunk.count());
    }

    @Override
    public void send(@NonNull List<String> messages, @NonNull TrackerPriority priority, @Nullable SendCallback callback) {
        throw new UnsupportedOperationException("暂不支持该方法");
    }

    private void lazyInitIfNeed() {
        // The compare-and-set lets only one caller run doInit even when sends arrive on several
        // threads at once, so the schedules are not duplicated.
        if (initialized.compareAndSet(false, true)) {
            doInit();
        }
    }

    /**
     * The value is in seconds, since it is scheduled with TimeUnit.SECONDS. A configured retry
     * interval of 0 or less, or no config, leaves the default of 20.
     */
    private long getScheduleInterval() {
        long scheduleInterval = DEFAULT_SEND_INTERVAL;
        TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
        if (trackerConfig != null) {
            long retryInterval = trackerConfig.getRetryInterval();
            if (retryInterval > 0) {
                scheduleInterval = retryInterval;
            }
        }
        return scheduleInterval;
    }

    private void delayThenScheduleSend() {
        // With the default interval of 20, Core first runs at 20 s, Important at 25 s and Normal
        // at 30 s, and each then repeats every 20 s. With a retry interval of 60, they start at
        // 60, 65 and 70 s.
        final long scheduleInterval = getScheduleInterval();
        // 分级延迟上报（核心——重要——普通，各相差5s）
        delayThenScheduleSend(scheduleInterval, scheduleInterval, TrackerPriority.Core);
        delayThenScheduleSend(scheduleInterval + FIRST_DELAY_DIFF_STEP, scheduleInterval, TrackerPriority.Important);
        delayThenScheduleSend(scheduleInterval + FIRST_DELAY_DIFF_STEP * 2, scheduleInterval, TrackerPriority.Normal);
        TrackerLogger.i("UnrealTimeSendStrategy: unreal time send schedule started.");
    }

    private void delayThenScheduleSend(long delay, long interval, @NonNull TrackerPriority priority) {
        mScheduledExecutorService.scheduleAtFixedRate(() -> {
            sendUnrealTrackData(priority);
        }, delay, interval, TimeUnit.SECONDS);
    }

    public void sendUnrealTrackData(@NonNull TrackerPriority priority) {
        // The persistence check comes before the enable check, and either one ends this run
        // without touching storage; the fixed-rate task tries again on its next tick.
        final TrackerDataPersistenceStrategy persistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
        if (persistenceStrategy == null) {
            TrackerLogger.w("UnrealTimeSendStrategy: 埋点库未初始化，无法发送非实时埋点 priority=" + priority);
            return;
        }
        if (!isEnable()) {
            TrackerLogger.d("UnrealTimeSendStrategy: 埋点开关未打开, 暂不发送非实时埋点 priority=" + priority);
            return;
        }
        // Null chunks in the result are skipped, and the values of all others are flattened into
        // one list, so a single request covers every chunk.
        final KVChunk[] chunks = persistenceStrategy.isolateNewestTrackerData(priority);
        final ArrayList<String> data = new ArrayList<>();
        for (KVChunk chunk : chunks) {
            if (chunk != null) {
                final List<String> values = chunk.getAllValues();
                data.addAll(values);
            }
        }
        // No request is made when every chunk is null or empty.
        if (data.size() <= 0) {
            TrackerLogger.v(String.format("UnrealTimeSendStrategy: 暂无待发送的priority=%s的非实时埋点，本次不发送", priority.name()));
            return;
        }

        TrackerLogger.v(String.format("UnrealTimeSendStrategy: 正在发送非实时埋点: priority=%s", priority.name()));

        reallySend(data, priority, new SendCallback() {
            @Override
            public void onRetry(@NonNull String errorMsg) {
                dispatchRetryEvent(errorMsg);
            }

            @Override
            public void onFailure(@NonNull String errorMsg) {
                for (KVChunk chunk : chunks) {
                    if (chunk != null) {
                        // Each chunk is merged into the accumulation zone of this priority's
                        // storage, so its events are kept for a later run.
                        persistenceStrategy.decideStorage(priority).getAccumulationZone().mergeChuck(chunk);
                    }
                }
                final String msg = String.format("非实时埋点发送失败, errorMsg=%s，稍后即将重试", errorMsg);
                onRetry(msg);
                TrackerLogger.d(String.format("UnrealTimeSendStrategy: %s, priority=%s, count=%s", msg, priority.name(), data.size()));
            }

            @Override
            public void onSuccess() {
                for (KVChunk chunk : chunks) {
                    if (chunk != null) {
                        // Clearing happens only after success, so until then the isolated chunks
                        // still hold the events.
                        chunk.clearAll();
                    }
                }
                TrackerLogger.v(String.format("UnrealTimeSendStrategy: 非实时埋点发送成功, priority=%s, count=%s", priority, data.size()));
            }
        });
    }

    private void reallySend(@NonNull TrackerData[] trackerDataArray, @NonNull TrackerPriority priority, @Nullable SendCallback callback) {
        super.send(trackerDataArray, priority, callback);
    }

    private void reallySend(@NonNull StorageChunk chunk, @NonNull TrackerPriority priority, @Nullable SendCallback callback) {
        super.send(chunk, priority, callback);
    }

    /**
     * Goes straight to the SendStrategy list overload, because this class's own list send throws
     * UnsupportedOperationException.
     */
    private void reallySend(@NonNull List<String> messages, @NonNull TrackerPriority priority, @Nullable SendCallback callback) {
        super.send(messages, priority, callback);
    }
}
