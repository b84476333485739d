package com.quavatro.ingkee.autotrack.utils;

import android.view.View;

public class ViewUtil {
    /** A click counts when the user pressed a view that is on screen; performClick from code does not. */
    public static boolean isTrackEvent(View view, boolean pressed) {
        // isShown is also false when any ancestor is not VISIBLE or the view is not attached to a
        // window.
        return pressed && view.isShown();
    }
}
