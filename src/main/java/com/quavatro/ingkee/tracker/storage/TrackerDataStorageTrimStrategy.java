/*
 * Keeps a tracker storage file near a configured size through escalating clean-up steps. trim
 * compares the file's actual size with the expected limit. Above the limit it runs the staged
 * clean-up, above half the limit it only calls the storage's own trim, and otherwise it does
 * nothing. The staged clean-up calls storage trim first, then halves the accumulation zone twice,
 * then empties it, and finally empties the normal zone, calling storage trim and re-measuring
 * after each step.
 */
package com.quavatro.ingkee.tracker.storage;

import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.TrackerConstants;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;
import com.quavatro.ingkee.tracker.storage.base.TrackerDataStorage;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import androidx.annotation.NonNull;

public class TrackerDataStorageTrimStrategy {

    /**
     * Used when no config exists; since it is not positive, getExpectedFileSize falls back to the
     * default limit.
     */
    public static final long INVALID_FILE_SIZE = -1;

    private void clearHalfOfStorageChunk(@NonNull KVChunk storage) {
        KVChunk trimmedKVChunk = null;
        synchronized (storage.getLock()) {
            int size = storage.count();
            if (size == 0) {
                return;
            }

            // A size of 7 isolates the range 0 to 3; isolation happens under the lock, but
            // clearing happens after the lock is released.
            trimmedKVChunk = storage.subIsolatedChunk(0, size / 2);
        }

        trimmedKVChunk.clearAll();
    }

    private long getExpectedFileSize() {
        TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
        long expectedFileSize = trackerConfig == null
            ? INVALID_FILE_SIZE : trackerConfig.getExceptedSingleFileSize();

        // A missing config or any non-positive configured size falls back to the default limit.
        return expectedFileSize <= 0 ? TrackerConstants.DEFAULT_SINGLE_FILE_SIZE_LIMIT : expectedFileSize;
    }

    private void trimTrackerDataStorageWisely(@NonNull TrackerDataStorage storage) {
        long expectedFileSize = getExpectedFileSize();

        if (storage.getActualFileSize() < expectedFileSize) {
            return;
        }
        storage.trim();
        if (storage.getActualFileSize() < expectedFileSize) {
            TrackerLogger.i(String.format("TrackerDataStorageTrimStrategy: file=%s 已清理MMKV文件的冗余内容",
                    storage.getActualFileName()));
            return;
        }

        // Accumulation entries are given up before normal-zone ones, and each step is followed by
        // a storage trim and a new size check.
        KVChunk accumulationZone = storage.getAccumulationZone();
        clearHalfOfStorageChunk(accumulationZone);
        storage.trim();
        TrackerLogger.i(String.format("TrackerDataStorageTrimStrategy: file=%s 本次清理了一半的堆积区埋点",
                storage.getActualFileName()));

        if (storage.getActualFileSize() > expectedFileSize) {
            clearHalfOfStorageChunk(accumulationZone);
            storage.trim();
            TrackerLogger.i(String.format("TrackerDataStorageTrimStrategy: file=%s 再次清理堆积区埋点余下的一半",
                    storage.getActualFileName()));
            if (storage.getActualFileSize() > expectedFileSize) {
                accumulationZone.clearAll();
                storage.trim();
                TrackerLogger.i(String.format("TrackerDataStorageTrimStrategy: file=%s 堆积区埋点已全部清理",
                        storage.getActualFileName()));
                if (storage.getActualFileSize() > expectedFileSize) {
                    storage.getNormalStorageZone().clearAll();
                    storage.trim();
                    TrackerLogger.i(String.format("TrackerDataStorageTrimStrategy: file=%s 非堆积区的埋点已全部清理",
                            storage.getActualFileName()));
                }
            }
        }
    }

    public boolean trim(@NonNull TrackerDataStorage storage) {
        long expectedFileSize = getExpectedFileSize();

        long actualFileSize = storage.getActualFileSize();
        // With a limit of 1000 bytes, 1200 runs the staged clean-up, 600 only calls storage.trim,
        // and 400 returns false; the result tells whether any trimming was attempted.
        if (actualFileSize > expectedFileSize) {
            trimTrackerDataStorageWisely(storage);
            return true;
        } else if (actualFileSize > expectedFileSize / 2) {
            storage.trim();
            return true;
        } else {
            return false;
        }
    }

}
