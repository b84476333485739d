/*
 * Receives fragment lifecycle hooks and times named show and hide spans. Each hook first drops
 * objects that AutoTrackDataUtils does not treat as fragments or flags as excluded, then only
 * logs. trackOnHiddenChanged also calls generateFragmentKey and discards the result. trackShow
 * stores a start time per key in a static map, and trackHide logs the time elapsed since then.
 */
package com.quavatro.ingkee.autotrack;

import android.os.Bundle;
import android.view.View;

import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;

import java.util.HashMap;

/**
 * Describe  fragment埋点
 */
public class FragmentTracker {
    public static final String TAG = "FragmentTracker";

    public static void onFragmentViewCreated(Object Fragment, View view, Bundle savedInstanceState) {
        // Objects that are not fragments return here without logging.
        if (!AutoTrackDataUtils.isFragment(Fragment)) {
            return;
        }
        //过滤掉Glide的fragment
        if (AutoTrackDataUtils.isGlideFragment(Fragment)) {
            return;
        }
        AutoTrackLogger.i(TAG, "onFragmentViewCreated:"+ Fragment);
    }

    public static void trackFragmentResume(Object Fragment) {
        if (!AutoTrackDataUtils.isFragment(Fragment)) {
            return;
        }
        //过滤掉Glide的fragment
        if (AutoTrackDataUtils.isGlideFragment(Fragment)) {
            return;
        }
        AutoTrackLogger.i(TAG, "trackFragmentResume:"+ Fragment);
    }

    public static void trackFragmentPause(Object Fragment) {
        if (!AutoTrackDataUtils.isFragment(Fragment)) {
            return;
        }
        //过滤掉Glide的fragment
        if (AutoTrackDataUtils.isGlideFragment(Fragment)) {
            return;
        }
        AutoTrackLogger.i(TAG, "trackFragmentPause:"+ Fragment);
    }

    public static void trackOnHiddenChanged(Object Fragment, boolean hidden) {
        if (!AutoTrackDataUtils.isFragment(Fragment)) {
            return;
        }
        //过滤掉Glide的fragment
        if (AutoTrackDataUtils.isGlideFragment(Fragment)) {
            return;
        }
        AutoTrackLogger.i(TAG, "---trackOnHiddenChanged1埋点--" + Fragment.getClass().getName() + "--" + hidden);
        // The generated key is not stored or used by this class.
        AutoTrackDataUtils.generateFragmentKey(Fragment);
    }

    /**
     * Start time per key. trackHide reads entries but never removes them, so every later hide
     * measures from the most recent trackShow for that key.
     */
    public static final HashMap<String, Long> trackHashMap = new HashMap<>();

    public static void trackShow(String key) {
        long stime = System.currentTimeMillis();
        trackHashMap.put(key, stime);
    }

    public static void trackHide(String key) {
        Long cacheStartTime = trackHashMap.get(key);
        // For example, trackShow at 1000 ms and trackHide at 3500 ms logs 2500. A key that was
        // never shown logs nothing.
        if (cacheStartTime != null && cacheStartTime > 0) {
            long duration = System.currentTimeMillis() - cacheStartTime;
            AutoTrackLogger.i(TAG, key + "展示时长：" + duration);
        }
    }

    public static void trackSetUserVisibleHint(Object Fragment, boolean isVisibleToUser) {
        if (!AutoTrackDataUtils.isFragment(Fragment)) {
            return;
        }
        //过滤掉Glide的fragment
        if (AutoTrackDataUtils.isGlideFragment(Fragment)) {
            return;
        }
        AutoTrackLogger.i(TAG, "-------trackSetUserVisibleHint  埋点------" + Fragment.getClass().getName() + "==：" + isVisibleToUser);
    }
}
