/*
 * Persists tracker records in an MMKV store, one entry per snowflake key, while an in-memory list
 * records which keys belong to this chunk. The top-level chunk builds that list by scanning every
 * key in the store and keeping the valid IDs whose prefix matches its chunk ID. Slices share the
 * same store but hold only the keys moved into them. Counting, clearing and slicing work on the
 * key list, and values are read back from the store by key. mergeChuck and clearAll keep the list
 * and the stored entries in step, while subIsolatedChunk only moves keys between lists.
 */
package com.quavatro.ingkee.tracker.storage.base;

import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.utils.SnowFlakeID;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * KV本地存储
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StorageChunk extends KVChunk {

    /**
     * storage存储的目标实体数据存放地.
     */
    @NonNull
    public final MMKV mHost;

    /**
     * 该Chunk下该实体文件的键值对象集合(原始集合，非排队集合)
     */
    @NonNull
    public List<String> mSnowFlakeIDKeys;

    public StorageChunk(@NonNull MMKV host, @NonNull String chunkID) {
        super(chunkID, null);
        mHost = host;
        mSnowFlakeIDKeys = collectKeys();  //未经排序的集合
    }

    public StorageChunk(@NonNull MMKV host, @NonNull String chunkID, @NonNull List<String> snowFlakeIDKeys, @Nullable StorageChunk rootParent) {
        super(chunkID, rootParent);
        mHost = host;
        this.mSnowFlakeIDKeys = snowFlakeIDKeys;//直接使用传入的集合，不复制
    }

    /**
     * Chunk机制收集key的入口
     * @return 收集的key的集合
     */
    @NonNull
    private LinkedList<String> collectKeys() {
        LinkedList<String> result = new LinkedList<>();
        // allKeys may return null, which is treated as an empty chunk.
        final String[] allKeys = mHost.allKeys();
        if (allKeys == null) {
            return result;
        }

        for (String k : allKeys) {
            if (TextUtils.isEmpty(k) || !SnowFlakeID.SnowFlakeIDParser.isValidID(k)) {
                continue;
            }
            String bizId = SnowFlakeID.SnowFlakeIDParser.parseBizPrefix(k);
            if (mChunkID.equals(bizId)) {
                result.add(k);
            }
        }
        return result;
    }

    @Override
    public synchronized void add(@NonNull TrackerData[] data) {
        for (TrackerData model : data) {
            if (model == null) {
                continue;
            }
            String content = model.toJson();
            if (!add(content)) {
                TrackerLogger.w("因存储失败导致一个埋点可能出现丢失: content=" + content);
            }
        }
    }

    @Override
    public synchronized boolean add(@NonNull TrackerData data) {
        return add(data.toJson());
    }

    @Override
    public synchronized boolean add(@NonNull String data) {
        String key = mSnowFlakeIDGenerator.generateSnowFlakeID();
        // The value is written first and the key is tracked only if the write succeeds, so a
        // failed encode leaves count() unchanged and the batch add logs the lost record.
        boolean result = mHost.encode(key, data);
        if (!result) {
            return false;
        }
        mSnowFlakeIDKeys.add(key);
        return true;
    }

    @Override
    public synchronized void clearAll() {
        String[] keys = new String[mSnowFlakeIDKeys.size()];
        mSnowFlakeIDKeys.toArray(keys);
        // Only keys tracked by this chunk are removed from the store; entries belonging to other
        // chunks in the same file stay.
        mHost.removeValuesForKeys(keys);
        mSnowFlakeIDKeys = new LinkedList<>();
    }

    @Override
    public synchronized int count() {
        return mSnowFlakeIDKeys.size();
    }

    @NonNull
    public String getActualFileName() {
        return mHost.mmapID();
    }

    /**
     * @return 以未排序的keys的集合的快照
     */
    @NonNull
    @Override
    public synchronized List<String> getAllKeys() {
        // Returns a copy so callers can iterate over it while this chunk keeps changing.
        return new ArrayList<>(mSnowFlakeIDKeys);
    }

    @NonNull
    @Override
    public synchronized ArrayList<String> getAllValues() {
        ArrayList<String> out = new ArrayList<>();
        for (String key : mSnowFlakeIDKeys) {
            if (key == null) {
                continue;
            }
            String val = mHost.decodeString(key, null);
            // Keys whose value is missing from the store are skipped, so the result can be shorter
            // than count().
            if (val == null) {
                continue;
            }
            out.add(val);
        }
        return out;
    }

    @Override
    @Nullable
    public String getJsonValue(@NonNull final String key) {
        // Reads straight from the store without checking the key list, so a key already moved into
        // a slice can still be read here while its entry remains in the file.
        return mHost.getString(key, null);
    }

    @Override
    @Nullable
    public TrackerData getValue(@NonNull String key) {
        String value = getJsonValue(key);
        return TrackerData.fromJson(value);
    }

    @Override
    public synchronized void mergeChuck(@NonNull KVChunk sectionChunk) {
        // Snapshot of the keys already tracked, used so that merged keys are not added twice.
        HashSet<String> mContainKeys = new HashSet<>(mSnowFlakeIDKeys);
        if (sectionChunk instanceof StorageChunk) {
               final String filePathName = ((StorageChunk) sectionChunk).getActualFileName();
               // When both chunks use the same MMKV file the values are already stored, so only
               // keys are taken over; the section's list is replaced instead of calling clearAll,
               // which would delete entries this chunk now tracks.
               if (filePathName.equals(getActualFileName())) {
                   for (String key : ((StorageChunk) sectionChunk).mSnowFlakeIDKeys) {
                       if (key == null) {
                           continue;
                       }
                       if (!mContainKeys.contains(key)) {
                           mSnowFlakeIDKeys.add(key);
                       }
                   }
                   ((StorageChunk) sectionChunk).mSnowFlakeIDKeys = new LinkedList<>();
                   return;
               }
        }
        // Otherwise each value is copied into this store under its original key, and the section's
        // clearAll then removes it from the section's own store.
        for (String k : sectionChunk.getAllKeys()) {
            if (k == null) {
                continue;
            }
            final String v = sectionChunk.getJsonValue(k);
            if (v == null) {
                continue;
            }
            mHost.putString(k, v);
            if (!mContainKeys.contains(k)) {
                mSnowFlakeIDKeys.add(k);
            }
        }
        sectionChunk.clearAll();
    }

    @Override
    @NonNull
    public StorageChunk subEmptyChunk() {
        StorageChunk mc = (mRootParent instanceof StorageChunk) ? ((StorageChunk) mRootParent) : this;
        // The empty slice shares the store but starts with no keys, so none of this chunk's data
        // is visible through it.
        return new StorageChunk(mHost, mChunkID, new LinkedList<>(), mc);
    }

    /**
     * 抽取来源于该host的key
     * 提示：该方法只从当前key集合中移除key，并不会真的把数据从host中删除
     */
    @NonNull
    @Override
    public synchronized StorageChunk subIsolatedChunk(final int tail, int head) {
        // Unlike MemoryChunk, an invalid range is only logged here; if tail is greater than head
        // the loop does not run and an empty slice is returned.
        if (tail < 0 || head >= mSnowFlakeIDKeys.size() || tail > head) {
            TrackerLogger.e(String.format("StorageChunk: index 范围错误, length=%s, fromIndex=%s, toIndex=%s", mSnowFlakeIDKeys.size(), tail, head));
        }

        LinkedList<String> output = new LinkedList<>();
        // Keys are removed from head down to tail so positions still to be removed do not shift;
        // e.g. with keys [a,b,c,d] and (0,2) the slice gets [c,b,a] and [d] stays here.
        while (head >= tail) {
            String key = mSnowFlakeIDKeys.remove(head);
            if (key != null) {
                output.add(key);
            }
            head--;
        }

        StorageChunk mc = (mRootParent instanceof StorageChunk) ? ((StorageChunk) mRootParent) : this;
        return new StorageChunk(mHost, mChunkID, output, mc);
    }
}
