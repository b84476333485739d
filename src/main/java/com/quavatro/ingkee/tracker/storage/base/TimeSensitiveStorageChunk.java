/*
 * Storage chunk whose key list is sorted by the timestamp parsed from each snowflake ID, once
 * after the superclass scans the store and again after every merge; single adds append without
 * re-sorting.
 */
package com.quavatro.ingkee.tracker.storage.base;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.utils.SnowFlakeID;
import com.tencent.mmkv.MMKV;

import java.util.Collections;

import androidx.annotation.NonNull;

/**
 *@see StorageChunk
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TimeSensitiveStorageChunk extends StorageChunk {

    public TimeSensitiveStorageChunk(@NonNull MMKV host, @NonNull String chunkID) {
        super(host, chunkID);
        sortKeysByTime();
    }

    /**
     * 按雪花id中的时间戳升序排列key
     */
    private void sortKeysByTime() {
        Collections.sort(mSnowFlakeIDKeys, (left, right) ->
                Long.compare(SnowFlakeID.SnowFlakeIDParser.parseTimeMillis(left),
                        SnowFlakeID.SnowFlakeIDParser.parseTimeMillis(right)));
    }

    @Override
    public synchronized void mergeChuck(@NonNull KVChunk sectionChunk) {
        super.mergeChuck(sectionChunk);
        // Re-sorting is needed because the superclass appends merged keys at the end of the list.
        sortKeysByTime();
    }

}
