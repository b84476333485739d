/*
 * Keeps tracker records as JSON strings in an in-memory HashMap keyed by snowflake IDs generated
 * for this chunk's ID. Slices made by subIsolatedChunk or subEmptyChunk are new MemoryChunks whose
 * map holds only keys with the same chunk ID. Their root parent is the top-level chunk, not an
 * intermediate slice. Most mutators are synchronized on the instance, which is also the object
 * getLock returns, so outside code locking on getLock shares the same monitor.
 */
package com.quavatro.ingkee.tracker.storage.base;

import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.utils.SnowFlakeID;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MemoryChunk extends KVChunk {

    /**
     * 内存数据原始数据(保存了业务数据样式字典)
     */
    @NonNull
    public Map<String, String> mSource;

    public MemoryChunk(@NonNull String chunkID) {
        super(chunkID, null);
        mSource = new HashMap<>();
    }

    /**
     * The source map is filtered, so a slice keeps only entries whose key is a valid snowflake ID
     * with chunkID as its prefix and whose value is non-null.
     */
    public MemoryChunk(@NonNull Map<String, String> source, @NonNull String chunkID, @Nullable MemoryChunk rootParent) {
        super(chunkID, rootParent);
        mSource = filterSource(source);
    }

    @NonNull
    private Map<String, String> filterSource(@NonNull Map<String, String> source) {
        // An empty source is kept as the same map instead of being copied; subEmptyChunk passes a
        // fresh HashMap here, so each empty slice still gets a map of its own.
        if (source.isEmpty()) {
            return source;
        }
        Map<String, String> out = new HashMap<>();
        for (String key : source.keySet()) {
            if (TextUtils.isEmpty(key) || !SnowFlakeID.SnowFlakeIDParser.isValidID(key)) {
                continue;
            }
            String bizId = SnowFlakeID.SnowFlakeIDParser.parseBizPrefix(key);
            if (!mChunkID.equals(bizId)) {
                continue;
            }
            String val = source.get(key);
            if (val == null) {
                continue;
            }
            out.put(key, val);

        }
        return out;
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
    public boolean add(@NonNull TrackerData data) {
        return add(data.toJson());
    }

    @Override
    public synchronized boolean add(@NonNull String data) {
        // Nothing here can fail, so true is always returned; StorageChunk's version of this method
        // can return false when the write to disk fails.
        String key = mSnowFlakeIDGenerator.generateSnowFlakeID();
        mSource.put(key, data);
        return true;
    }

    @Override
    public synchronized void clearAll() {
        mSource = new HashMap<>();
    }

    @Override
    public synchronized int count() {
        return mSource.size();
    }

    @Override
    @NonNull
    public List<String> getAllKeys() {
        return new ArrayList<>(mSource.keySet());
    }

    @Override
    @NonNull
    public synchronized ArrayList<String> getAllValues() {
        return new ArrayList<>(mSource.values());
    }

    @Override
    @Nullable
    public String getJsonValue(@NonNull final String key) {
        return mSource.get(key);
    }

    @Override
    @Nullable
    public TrackerData getValue(@NonNull String key) {
        String value = getJsonValue(key);
        return TrackerData.fromJson(value);
    }

    /**
     * Entries are copied by key, so a key already present here takes the section's value; the
     * section is emptied afterwards, so records move rather than being duplicated.
     */
    @Override
    public synchronized void mergeChuck(@NonNull KVChunk sectionChunk) {
        for (String k : sectionChunk.getAllKeys()) {
            if (k == null) {
                continue;
            }
            String v = sectionChunk.getJsonValue(k);
            if (v == null) {
                continue;
            }
            mSource.put(k, v);
        }
        sectionChunk.clearAll();
    }

    @Override
    @NonNull
    public MemoryChunk subEmptyChunk() {
        // If this chunk is itself a slice, the new chunk points at the same root; e.g. slicing a
        // slice of chunk A still yields a chunk whose root parent is A.
        MemoryChunk mc = (mRootParent instanceof MemoryChunk) ? ((MemoryChunk) mRootParent) : this;
        return new MemoryChunk(new HashMap<>(), mChunkID, mc);
    }

    /**
     * 构建一个脱离于集合的线程内独立切割业务数据对象(抽取key)，被抽取的键值会从当前区块中移除
     *
     * @param begin 开始的下标，负数则非法
     * @param end   结束的下标，越界或小于begin时抛出异常
     * @return 一个脱离于集合的线程内独立切割的数据对象
     */
    @Override
    @NonNull
    public synchronized MemoryChunk subIsolatedChunk(final int begin, final int end) {
        // end is inclusive and must be below the size; e.g. with 5 entries, (1,3) is accepted and
        // moves 3 entries out, while (1,5) throws.
        if (begin < 0 || end >= mSource.size() || begin > end) {
            throw new IllegalArgumentException(String.format("index 范围错误, length=%s, fromIndex=%s, toIndex=%s", mSource.size(), begin, end));
        }
        Map<String, String> subTask = new HashMap<>();
        int index = 0;
        // Positions are counted in HashMap iteration order, not insertion or time order, so which
        // keys fall inside a range depends on the map's current layout.
        Iterator<String> iter = mSource.keySet().iterator();
        while (iter.hasNext()) {
            final String key = iter.next();
            if (begin <= index && index <= end && null != key) {
                subTask.put(key, mSource.get(key));
                // Removing through the iterator keeps the iteration valid while the slice's
                // entries are taken out of this chunk.
                iter.remove();
            }
            index++;
        }
        MemoryChunk mc = (mRootParent instanceof MemoryChunk) ? ((MemoryChunk) mRootParent) : this;
        return new MemoryChunk(subTask, mChunkID, mc);
    }

}
