/*
 * Suppresses repeated events by time. isDeBounceTrack keys a static map by hashCode with a 500 ms
 * window, and isDoubleClick keeps the last click time in a view tag with a 300 ms window.
 */
package com.quavatro.ingkee.autotrack;

import android.text.TextUtils;
import android.view.View;

import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;

import java.util.HashMap;

/**
 * Describe 防抖动
 */
public class InkeAutoTrackUtils {
    public static HashMap<Integer, Long> eventTimestamp = new HashMap<>();

    public static boolean isDeBounceTrack(Object object) {
        long currentTime = System.currentTimeMillis();
        Object eventTime = eventTimestamp.get(object.hashCode());
        // The current time is stored on every call, so calls at 0, 300 and 900 ms return false,
        // true, false. Objects with equal hashCodes share one entry.
        boolean result = eventTime != null && currentTime - (long) eventTime < 500;
        eventTimestamp.put(object.hashCode(), currentTime);
        return result;
    }

    /**
     * 根据延迟时间判断是否快速点击
     *
     * @return true:是，false:不是
     */
    public static boolean isDoubleClick(View view) {
        if (view == null) {
            return false;
        }
        try {
            long currentTime = System.currentTimeMillis();

            String lastClickTime = (String) view.getTag(R.id.auto_track_tag_view_onclick_timestamp);

            // A fast click returns before the tag is updated, so clicks at 0, 200 and 400 ms give
            // false, true, false, each measured from the first. Cast or parse failures are logged
            // and treated as not a double click.
            if (!TextUtils.isEmpty(lastClickTime) && (currentTime - Long.parseLong(lastClickTime)) < 300) {
                return true;
            }

            view.setTag(R.id.auto_track_tag_view_onclick_timestamp, String.valueOf(currentTime));
        } catch (Exception e) {
            AutoTrackLogger.i("AutoTrack", "isDoubleClick:"+e.getMessage());
        }

        return false;
    }
}
