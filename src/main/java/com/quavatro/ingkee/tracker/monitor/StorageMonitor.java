/*
 * Periodically logs the size and pending counts of every tracker data storage and lets the
 * configured trim strategy shrink each one. Once started, a fixed-rate task reads the persistence
 * and trim strategies from the Trackers singleton on every run, so it still works if they are set
 * up after start. A run with no persistence strategy yet is simply skipped. The monitor cannot be
 * stopped.
 */
package com.quavatro.ingkee.tracker.monitor;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.monitor.base.Monitor;
import com.quavatro.ingkee.tracker.storage.TrackerDataPersistenceStrategy;
import com.quavatro.ingkee.tracker.storage.TrackerDataStorageTrimStrategy;
import com.quavatro.ingkee.tracker.storage.base.TrackerDataStorage;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 功能描述：持久化存储监控器
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StorageMonitor implements Monitor {
    /**
     * With these values the first check runs two minutes after startMonitor and then every thirty
     * minutes, both in TimeUnit.MINUTES.
     */
    public static final int DEFAULT_MONITOR_INTERVAL_MINUTE = 30;
    public static final int DEFAULT_MONITOR_FIRST_DELAY_MINUTE = 2;
    @NonNull
    public final ScheduledExecutorService mScheduledExecutorService;
    @NonNull
    public final AtomicBoolean mWorkingFlag = new AtomicBoolean(false);

    /**
     * When null is passed, a new single-thread scheduler is created here, so the monitor gets its
     * own background thread.
     */
    public StorageMonitor(@Nullable ScheduledExecutorService scheduledExecutorService) {
        mScheduledExecutorService = (scheduledExecutorService == null) ? Executors.newSingleThreadScheduledExecutor() : scheduledExecutorService;
    }

    /**
     * Builds one log line from the storage's file name and sizes plus the accumulation-zone,
     * normal-zone and total counts; a null priority prints as an empty string.
     */
    private void reportStorageState(@Nullable TrackerPriority priority, @NonNull TrackerDataStorage dataStorage) {
        final String msg = String.format("StorageMonitor: priority=%s file=%s, actualFileSize=%s, fileSize=%s, memCount=%s, accumulatedCount[待发送]=%s, normalCount[待发送]=%s, totalCount[待发送]=%s",
                (priority == null) ? "" : priority.name(), dataStorage.getActualFileName(), dataStorage.getActualFileSize(), dataStorage.getTotalFileSize(), dataStorage.getMemoryCount(), dataStorage.getAccumulationZone().count(), dataStorage.getNormalStorageZone().count(), dataStorage.getCurrentCount()
        );
        TrackerLogger.i(msg);
    }

    @Override
    public boolean isWorking() {
        return mWorkingFlag.get();
    }

    @Override
    public void startMonitor() {
        // Only the first startMonitor schedules the task; later calls find the flag already set
        // and add nothing. Per the ScheduledExecutorService contract, an exception escaping the
        // task would suppress all later runs.
        if (mWorkingFlag.compareAndSet(false, true)) {
            mScheduledExecutorService.scheduleAtFixedRate(() -> {
                if (mScheduledExecutorService.isShutdown() || mScheduledExecutorService.isTerminated()) {
                    return;
                }
                TrackerDataPersistenceStrategy persistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
                if (persistenceStrategy == null) {
                    return;
                }
                Map<TrackerPriority, TrackerDataStorage> allTrackerDataStorages = persistenceStrategy.getAllTrackerDataStorages();
                // Null keys and null storages are skipped, so one bad entry does not end the pass
                // over the rest.
                for (TrackerPriority priority : allTrackerDataStorages.keySet()) {
                    if (priority == null) {
                        continue;
                    }
                    TrackerDataStorage trackerDataStorage = allTrackerDataStorages.get(priority);
                    if (trackerDataStorage == null) {
                        continue;
                    }
                    reportStorageState(priority, trackerDataStorage);
                    TrackerDataStorageTrimStrategy trimStrategy = Trackers.getInstance().getTrackerDataStorageTrimStrategy();
                    if (trimStrategy != null) {
                        // When trim returns true, the state is logged a second time, so the log
                        // shows the counts before and after trimming.
                        boolean trimmed = trimStrategy.trim(trackerDataStorage);
                        if (trimmed) {
                            TrackerLogger.i(String.format("StorageMonitor: file=%s 已进行文件裁剪", trackerDataStorage.getActualFileName()));
                            reportStorageState(priority, trackerDataStorage);
                        }
                    }
                }
            }, DEFAULT_MONITOR_FIRST_DELAY_MINUTE, DEFAULT_MONITOR_INTERVAL_MINUTE, TimeUnit.MINUTES);
        }
    }

    @Override
    public void stopMonitor() {
        // Stopping is rejected with a RuntimeException, so once started the task keeps running
        // until its executor is shut down.
        throw new RuntimeException("not support to stop storage monitor");
    }
}
