package com.quavatro.ingkee.autotrack.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadUtils {
    /** Runs at once on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        // An inline run passes exceptions to the caller; a posted run raises them on the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
