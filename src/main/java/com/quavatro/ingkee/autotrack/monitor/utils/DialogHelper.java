/*
 * Single shared list of showing dialogs, guarded by the instance lock, so shows and dismissals
 * from different threads do not interleave.
 */
package com.quavatro.ingkee.autotrack.monitor.utils;

import java.util.ArrayList;
import java.util.List;

/** Keeps the dialogs now showing, in the order they were shown. */
public class DialogHelper {
    private static final DialogHelper sInstance = new DialogHelper();

    private final List<Object> mShowing = new ArrayList<>();

    public static DialogHelper getInstance() {
        return sInstance;
    }

    public synchronized void showDialog(Object dialog) {
        // Removing first keeps each dialog in the list once and moves a reshown one to the end.
        mShowing.remove(dialog);
        mShowing.add(dialog);
    }

    public synchronized void dismissDialog(Object dialog) {
        mShowing.remove(dialog);
    }
}
