/*
 * Extends the in-memory chunk with a key list kept beside the map, so records can be addressed by
 * position in timestamp order. Adds append to the list, while merges append and then sort by the
 * time parsed from each snowflake ID. subIsolatedChunk slices by list position instead of map
 * iteration order. Each mutator here updates both the map and the list.
 */
package com.quavatro.ingkee.tracker.storage.base;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.utils.SnowFlakeID;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 *@see MemoryChunk
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TimeSensitiveMemoryChunk extends MemoryChunk {

    /**
     * 该Chunk下该实体文件的键值对象集合(有序集合)
     */
    @NonNull
    public List<String> mSnowFlakeIDKeys;

    public TimeSensitiveMemoryChunk(@NonNull String chunkID) {
        super(chunkID);
        // The superclass constructor starts with an empty map, so this list starts empty as well.
        mSnowFlakeIDKeys = new LinkedList<>(mSource.keySet());
        sortKeysByTime(mSnowFlakeIDKeys);
    }

    public TimeSensitiveMemoryChunk(@NonNull Map<String, String> source, @NonNull String chunkID, @Nullable MemoryChunk rootParent, @NonNull List<String> snowFlakeIDKeys) {
        super(source, chunkID, rootParent);
        // The key list is used as given and is not filtered the way the source map is.
        mSnowFlakeIDKeys = snowFlakeIDKeys;
    }

    private void sortKeysByTime(@NonNull List<String> snowFlakeIDKeys) {
        Collections.sort(snowFlakeIDKeys, (left, right) ->
                Long.compare(SnowFlakeID.SnowFlakeIDParser.parseTimeMillis(left),
                        SnowFlakeID.SnowFlakeIDParser.parseTimeMillis(right)));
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
        String key = mSnowFlakeIDGenerator.generateSnowFlakeID();
        mSource.put(key, data);
        // Appended at the end without sorting; the list is re-sorted only by mergeChuck.
        mSnowFlakeIDKeys.add(key);
        return true;
    }

    @Override
    public synchronized void clearAll() {
        super.clearAll();
        mSnowFlakeIDKeys = new ArrayList<>();

    }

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
            // Keys are appended without a duplicate check, then the whole list is sorted by
            // timestamp below.
            mSnowFlakeIDKeys.add(k);
        }
        sectionChunk.clearAll();
        sortKeysByTime(mSnowFlakeIDKeys);
    }

    @Override
    @NonNull
    public synchronized MemoryChunk subIsolatedChunk(final int begin, final int end) {
        // Throws for a negative begin, for begin greater than end, or for an end beyond both the
        // map size and the list size.
        if (begin < 0 || end >= mSource.size() && end >= mSnowFlakeIDKeys.size() || begin > end) {
            throw new IllegalArgumentException(String.format("index 范围错误, length=%s, fromIndex=%s, toIndex=%s", mSource.size(), begin, end));
        }

        Map<String, String> subTask = new HashMap<>();
        List<String> subTaskKeys = new LinkedList<>();
        // Walking from end down to begin keeps lower positions stable while removing, so the
        // slice's keys come out in descending position order; e.g. range (0,2) over [k0,k1,k2,k3]
        // gives [k2,k1,k0].
        int index =end;
        while (index >= begin) {
            String k= mSnowFlakeIDKeys.remove(index);
            String v = mSource.remove(k);
            subTaskKeys.add(k);
            subTask.put(k,v);
            index--;
        }
        MemoryChunk mc = (mRootParent instanceof MemoryChunk) ? ((MemoryChunk) mRootParent) : this;
        return new TimeSensitiveMemoryChunk(subTask, mChunkID, mc, subTaskKeys);
    }
}
