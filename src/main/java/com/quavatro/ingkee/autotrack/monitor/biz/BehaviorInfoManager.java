/*
 * Process-wide holder for the last BehaviorModel; the monitor writes it on each page resume, and
 * any thread may read it.
 */
package com.quavatro.ingkee.autotrack.monitor.biz;

import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;

/** Holds the latest behaviour the monitor saw. */
public class BehaviorInfoManager {
    private static final BehaviorInfoManager sInstance = new BehaviorInfoManager();

    /**
     * Volatile, so a reader on another thread sees the latest model; it stays null until the first
     * one is set.
     */
    private volatile BehaviorModel mCurBehaviorModel;

    public static BehaviorInfoManager getInstance() {
        return sInstance;
    }

    public BehaviorModel getCurBehaviorModel() {
        return mCurBehaviorModel;
    }

    public void setCurBehaviorModel(BehaviorModel behaviorModel) {
        mCurBehaviorModel = behaviorModel;
    }
}
