/*
 * Shares one bounded pool of reusable TrackerData instances with a bound of 40. acquire falls back
 * to a fresh object when the pool gives none, and release clears an instance before handing it
 * back.
 */
package com.quavatro.ingkee.tracker.data;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.model.TrackerData;

import androidx.annotation.NonNull;

import pool.ObjectPools;

/**
 * Class description: TrackData池子
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TrackerDataPool extends ObjectPools.BoundedPool<TrackerData> {

    private static final int MAX_LENGTH = 40;
    @NonNull
    public static final TrackerDataPool sInstance = new TrackerDataPool(MAX_LENGTH);

    @NonNull
    public static TrackerDataPool getInstance() {
        return sInstance;
    }


    public TrackerDataPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    @NonNull
    public TrackerData acquire() {
        TrackerData data = super.acquire();
        return data != null ? data : new TrackerData();
    }

    @Override
    public boolean release(@NonNull TrackerData instance) {
        try {
            // reset runs before super.release, so a reused instance carries no old event data; any
            // exception reports the instance as not pooled.
            instance.reset();
            return super.release(instance);
        } catch (Exception e) {
            return false;
        }
    }
}
