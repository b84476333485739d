/*
 * Keeps tracker events in key-value chunks: in-memory chunks that exist from construction, and
 * MMKV-backed chunks that a background task installs once the file has loaded. The constructor
 * submits that task to the given pool. The task skips MMKV when usable space is under the minimum.
 * Otherwise it loads the file and swaps the storage chunks in under the instance lock, passing
 * each its matching memory chunk through mergeChuck. Callers reach the active zone through
 * getAccumulationZone and getNormalStorageZone, which fall back to memory until the swap. The size
 * and count methods read the MMKV instance only after the load task has finished.
 */
package com.quavatro.ingkee.tracker.storage.base;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.TrackerConstants;
import com.quavatro.ingkee.tracker.utils.FileUtils;
import com.quavatro.ingkee.tracker.utils.ProcessUtils;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TrackerDataStorage {
    public static final String SUB_STORAGE_PATH = "tracker_data_storage";
    /**
     * The usable space of the storage directory is compared with this, which is 30 times
     * TrackerConstants.SIZE_MB. Below it the file is never opened, and this object keeps its data
     * in memory for its whole life.
     */
    public static final long MIN_ALLOWED_STORAGE_SPACE = 30 * TrackerConstants.SIZE_MB;
    public static final String NORMAL_CHUNK_ID = "Normal";
    public static final String ACCUMULATION_CHUNK_ID = "Accumulation";

    @NonNull
    public final String mFileName;

    /**
     * Created in the constructor so events can be recorded before the file loads. It stays the
     * fallback if MMKV never loads.
     */
    @NonNull
    public final TimeSensitiveMemoryChunk mAccumulationMemoryZone;

    @NonNull
    public final MemoryChunk mNormalMemoryZone;

    /**
     * Null until the background load succeeds. Only applyStorageZone writes it, under the instance
     * lock; the same holds for mNormalStorageZone.
     */
    @Nullable
    public TimeSensitiveStorageChunk mAccumulationStorageZone;

    @Nullable
    public StorageChunk mNormalStorageZone;

    /**
     * Result of the load task: the MMKV instance, or null when space was too low or loading
     * failed.
     */
    @Nullable
    public final Future<MMKV> mHostFuture;

    public TrackerDataStorage(@NonNull String fileName,
                              @NonNull String path,
                              @NonNull Context context,
                              @NonNull ExecutorService threadPool) {
        mFileName = fileName;
        mAccumulationMemoryZone = new TimeSensitiveMemoryChunk(ACCUMULATION_CHUNK_ID);
        mNormalMemoryZone = new MemoryChunk(NORMAL_CHUNK_ID);

        TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, 即将进行异步加载, path=%s", fileName, path));
        // The task runs on a pool thread, so the constructor returns at once. The space check, the
        // load and the zone swap all happen on that thread.
        mHostFuture = threadPool.submit(() -> {
            long usableSpace = FileUtils.getUsableSpace(path, context);
            // For example, with 20 MB usable and a 30 MB minimum, the task returns null, no
            // storage zone is created and getMMKV later reports null.
            if (MIN_ALLOWED_STORAGE_SPACE > usableSpace) {
                TrackerLogger.i(String.format("TrackerDataStorage: 检测到可用存储空间 %sMB <= %sMB, 将使用内存存储埋点数据, originFileName=%s, path=%s",
                        usableSpace / TrackerConstants.SIZE_MB, MIN_ALLOWED_STORAGE_SPACE / TrackerConstants.SIZE_MB,
                        mFileName, path));
                return null;
            }

            MMKV mmkv = loadMMKVSafely(fileName, path);
            if (null != mmkv) {
                applyStorageZone(mmkv);
            } else {
                TrackerLogger.i(String.format("TrackerDataStorage: MMKV加载失败, 将使用内存存储埋点数据, originFileName=%s",
                        mFileName));
            }
            return mmkv;
        });
    }

    @Nullable
    private MMKV loadMMKVSafely(@NonNull String fileName, @NonNull String path) {
        try {
            TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, 加载中, path=%s", fileName, path));
            MMKV mmkv = MMKV.mmkvWithID(fileName, 2, null, path);
            TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, 加载完成, actualSize=%s, fileSize=%s, mmkvID=%s",
                fileName, mmkv.actualSize(), mmkv.totalSize(), mmkv.mmapID()));
            return mmkv;
        } catch (Throwable throwable) {
            TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, 加载失败, path=%s, throwable=%s", fileName, path, throwable));
        }
        return null;
    }

    private void applyStorageZone(@NonNull MMKV mmkv) {
        // Fast path without the lock. The second check inside the lock keeps the zones from being
        // built twice.
        if (null != mAccumulationStorageZone && null != mNormalStorageZone) {
            return;
        }

        // Locks the same monitor as the synchronized getters, so a caller of getAccumulationZone
        // or a count method waits until both storage zones are set up and merged.
        synchronized (TrackerDataStorage.this) {
            if (null != mAccumulationStorageZone && null != mNormalStorageZone) {
                return;
            }

            TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, mmapID=%s 正在配置外存存储区", mFileName, mmkv.mmapID()));
            // Both zones are built on the same MMKV instance within one locked block, so the
            // getters switch from memory to storage together.
            mAccumulationStorageZone = new TimeSensitiveStorageChunk(mmkv, ACCUMULATION_CHUNK_ID);
            mAccumulationStorageZone.mergeChuck(mAccumulationMemoryZone);

            mNormalStorageZone = new StorageChunk(mmkv, NORMAL_CHUNK_ID);
            mNormalStorageZone.mergeChuck(mNormalMemoryZone);
            TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, mmapID=%s 已切换到外存存储区", mFileName, mmkv.mmapID()));
        }
    }

    @NonNull
    public static TrackerDataStorage create(@NonNull String fileName,
                                            @NonNull Context context,
                                            @NonNull ExecutorService threadPool) {
        String currentProcessName = ProcessUtils.getCurrentProcessName(context);
        String path = context.getFilesDir().getAbsolutePath();

        // With a process name, each process gets its own subdirectory. For example, files dir
        // /data/files and process app:remote give /data/files/tracker_data_storage/app:remote.
        // Without a name, files go in tracker_data_storage itself.
        if (!TextUtils.isEmpty(currentProcessName)) {
            path = path + File.separator + SUB_STORAGE_PATH + File.separator + currentProcessName;
        } else {
            path = path + File.separator + SUB_STORAGE_PATH;
        }

        return new TrackerDataStorage(fileName, path, context, threadPool);
    }

    @Nullable
    private MMKV getMMKV() {
        // Returns null instead of blocking while the load is running. Because isDone is checked
        // first, the 20 ms timeout on get is only a guard.
        if (null == mHostFuture || !mHostFuture.isDone()) {
            return null;
        }

        try {
            // Also yields null when the task finished with null because of low space or a failed
            // load.
            return mHostFuture.get(20, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException e) {
            TrackerLogger.i("TrackerDataStorage: getMMKV failed, e=" + e);
            return null;
        } catch (TimeoutException e) {
            TrackerLogger.i("TrackerDataStorage: getMMKV timeout, mmkv未完成加载, e=" + e);
            return null;
        }
    }

    /**
     * @return 返回当前的埋点总数据数量. 可以包含外存数据.
     */
    public synchronized long getActualCount() {
        // Adds every key in the MMKV file, through count(), to the memory chunk counts. The file
        // part counts as 0 until it has loaded.
        return getActualStorageCount() + getMemoryCount();
    }

    /**
     * @return 返回当前保存到外存的埋点数量
     */
    public synchronized long getActualStorageCount() {
        MMKV mmkv = getMMKV();
        return null == mmkv ? 0 : mmkv.count();
    }

    /**
     * @return 返回当前内存中的埋点数量
     */
    public synchronized long getMemoryCount() {
        return (long) mAccumulationMemoryZone.count() + mNormalMemoryZone.count();
    }

    /**
     * @return 返回当前的埋点数量.
     */
    public synchronized long getCurrentCount() {
        // Unlike getActualCount, sums the two storage chunks' own counts rather than the raw key
        // count of the file.
        return getCurrentStorageCount() + getMemoryCount();
    }

    /**
     * @return 返回当前已保存的埋点数量
     */
    public synchronized long getCurrentStorageCount() {
        long count = 0;

        if (null != mNormalStorageZone) {
            count += mNormalStorageZone.count();
        }

        if (null != mAccumulationStorageZone) {
            count += mAccumulationStorageZone.count();
        }

        return count;
    }

    /**
     * @return 获取累计数据存储区
     */
    @NonNull
    public synchronized KVChunk getAccumulationZone() {
        // Returns the memory chunk until applyStorageZone has run, so a zone a caller holds may
        // differ from the one a later call returns.
        return null != mAccumulationStorageZone ? mAccumulationStorageZone : mAccumulationMemoryZone;
    }

    /**
     * @return 获取普通数据存储区
     */
    @NonNull
    public synchronized KVChunk getNormalStorageZone() {
        return null != mNormalStorageZone ? mNormalStorageZone : mNormalMemoryZone;
    }

    /**
     * @return 获取当前已使用的文件size
     */
    public synchronized long getActualFileSize() {
        MMKV mmkv = getMMKV();
        return null == mmkv ? 0 : mmkv.actualSize();
    }

    /**
     * @return 获取已被占用的文件总大小
     */
    public synchronized long getTotalFileSize() {
        MMKV mmkv = getMMKV();
        return null == mmkv ? 0 : mmkv.totalSize();
    }

    /**
     * @return 当前存储文件名.
     */
    @NonNull
    public String getActualFileName() {
        // Not synchronized. Returns an empty string until the file has loaded, and always when
        // storage stayed in memory.
        MMKV mmkv = getMMKV();
        if (null == mmkv) {
            return "";
        }

        String mmapID = mmkv.mmapID();
        return null != mmapID ? mmapID : "";
    }

    /**
     * 压缩存储文件, 减少占用的外存.
     */
    public void trim() {
        // Does nothing while the file is loading or when storage stayed in memory.
        MMKV mmkv = getMMKV();
        if (null != mmkv) {
            mmkv.trim();
        }
    }
}
