/*
 * Maps each of three tracker priorities to its own persistent storage file and decides, per
 * priority, which zone new events go to and which entries are carved out for upload. Each storage
 * has a normal zone and an accumulation zone. New events go to the accumulation zone once the
 * normal zone holds more than the limit and the send monitor reports no recent success. Upload
 * batches are sliced while holding each zone's lock.
 */
package com.quavatro.ingkee.tracker.storage;

import android.content.Context;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.monitor.SendMonitor;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;
import com.quavatro.ingkee.tracker.storage.base.TrackerDataStorage;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import androidx.annotation.NonNull;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TrackerDataPersistenceStrategy {

    /**
     * Formatted with core, important or normal to name the three storage files, for example
     * tracker_data_core.
     */
    public static final String FILE_NAME_FORMAT = "tracker_data_%s";

    /**
     * Normal-zone size above which writes move to the accumulation zone, and the most accumulation
     * entries isolated per upload.
     */
    public static final int LIMIT_COUNT_OF_NORMAL_ZONE = 200;

    @NonNull
    public final Map<TrackerPriority, TrackerDataStorage> mStorageMapping;

    /**
     * Only Core, Important and Normal get storage, so any other priority makes checkPriority
     * throw; the map is unmodifiable after construction.
     */
    public TrackerDataPersistenceStrategy(@NonNull Context context, @NonNull ExecutorService executorService) {
        HashMap<TrackerPriority, TrackerDataStorage> map = new HashMap<>();
        map.put(TrackerPriority.Core,
                TrackerDataStorage.create(String.format(FILE_NAME_FORMAT, "core"), context, executorService));
        map.put(TrackerPriority.Important,
                TrackerDataStorage.create(String.format(FILE_NAME_FORMAT, "important"), context, executorService));
        map.put(TrackerPriority.Normal,
                TrackerDataStorage.create(String.format(FILE_NAME_FORMAT, "normal"), context, executorService));
        mStorageMapping = Collections.unmodifiableMap(map);
    }

    private void checkPriority(@NonNull TrackerPriority priority) {
        // Throws Error rather than an exception, so a catch of Exception does not absorb a missing
        // mapping.
        if (!mStorageMapping.keySet().contains(priority)) {
            throw new Error(String.format("TrackerDataPersistenceStrategy: 未实现 %s 级别埋点对应的存储, priority缺失",
                    priority.getLevelString()));
        }

        if (mStorageMapping.get(priority) == null) {
            throw new Error(String.format("TrackerDataPersistenceStrategy: 未实现 %s 级别埋点对应的存储, 存储对象缺失",
                    priority.getLevelString()));
        }
    }

    private boolean needAccumulate(@NonNull TrackerDataStorage storage) {
        SendMonitor sendMonitor = Trackers.getInstance().getSendMonitor();
        // Without a send monitor, writes always stay in the normal zone. For example, 201 normal
        // entries with no recent success give true, while 200 entries, or any recent success, give
        // false.
        return sendMonitor != null &&
            !sendMonitor.hasRecentSuccess() &&
            storage.getNormalStorageZone().count() > LIMIT_COUNT_OF_NORMAL_ZONE;
    }

    @NonNull
    public TrackerDataStorage decideStorage(@NonNull TrackerPriority priority) {
        checkPriority(priority);

        return mStorageMapping.get(priority);
    }

    @NonNull
    public KVChunk decideStorageZone(@NonNull TrackerPriority priority) {
        checkPriority(priority);

        TrackerDataStorage storage = decideStorage(priority);
        return needAccumulate(storage)
            ? storage.getAccumulationZone() : storage.getNormalStorageZone();
    }

    @NonNull
    public Map<TrackerPriority, TrackerDataStorage> getAllTrackerDataStorages() {
        // Returns a fresh mutable map and skips null keys and null storages with a log, so callers
        // may change it without touching the unmodifiable mapping.
        HashMap<TrackerPriority, TrackerDataStorage> trackerDataStorageMap = new HashMap<>();

        for (TrackerPriority priority : mStorageMapping.keySet()) {
            if (priority == null) {
                continue;
            }

            TrackerDataStorage storage = mStorageMapping.get(priority);
            if (storage == null) {
                TrackerLogger.e(String.format("TrackerDataPersistenceStrategy: 未找到priority=%s的埋点存储对象",
                        priority.getLevelString()));
                continue;
            }

            trackerDataStorageMap.put(priority, storage);
        }

        return trackerDataStorageMap;
    }

    @NonNull
    public KVChunk[] isolateNewestTrackerData(@NonNull TrackerPriority priority) {
        checkPriority(priority);

        TrackerDataStorage storage = decideStorage(priority);
        KVChunk normalStorageZone = storage.getNormalStorageZone();
        KVChunk accumulationZone = storage.getAccumulationZone();

        KVChunk normalTrackerData = null;
        KVChunk accumulationTrackerData = null;

        synchronized (normalStorageZone.getLock()) {
            int sourceCount = normalStorageZone.count();
            if (sourceCount > 0) {
                // The range runs from 0 to count minus one over the normal zone; an empty zone
                // leaves this slot null.
                normalTrackerData = normalStorageZone.subIsolatedChunk(0, Math.max(0, normalStorageZone.count() - 1));
            }
        }

        synchronized (accumulationZone.getLock()) {
            int accumulationSourceCount = accumulationZone.count();
            if (accumulationSourceCount > 0) {
                // Only the newest accumulation entries are taken, up to the limit: 350 entries
                // give indices 150 to 349, and 50 entries give 0 to 49.
                accumulationTrackerData = accumulationZone.subIsolatedChunk(
                        Math.max(0, accumulationSourceCount - LIMIT_COUNT_OF_NORMAL_ZONE),
                        accumulationSourceCount - 1);
            }
        }

        // Slot 0 holds normal-zone data and slot 1 accumulation-zone data; either is null when its
        // zone was empty, so callers must check both.
        return new KVChunk[] { normalTrackerData, accumulationTrackerData };
    }

}
