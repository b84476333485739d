/*
 * Resolves a process name from a pid by scanning ActivityManager's running-process list, with a
 * helper that applies it to the calling process.
 */
package com.quavatro.ingkee.tracker.utils;

import android.app.ActivityManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.List;

/**
 * 进程相关的工具.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ProcessUtils {
    /**
     * 获取当前的进程名称.
     *
     * @param ctx 当前上下文Context.
     * @return 进程名称.
     */
    @Nullable
    public static String getCurrentProcessName(@NonNull Context ctx) {
        // Looks up this process by its own pid; returns null when the list does not contain it.
        return ProcessUtils.getProcessName(ctx, android.os.Process.myPid());
    }

    /**
     * 获取进程名称.
     *
     * @param ctx 当前上下文Context.
     * @param pid 进程号.
     * @return 获取进程名称.
     */
    @Nullable
    public static String getProcessName(@NonNull Context ctx, int pid) {
        ActivityManager manager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Any null along the way, whether service, list or matching entry, yields null instead of
        // an exception.
        if (manager == null) return null;

        List<ActivityManager.RunningAppProcessInfo> apps = manager.getRunningAppProcesses();

        if (apps == null) return null;

        // Linear scan; the first entry whose pid matches wins, and null entries are skipped.
        for (ActivityManager.RunningAppProcessInfo appProcess : apps) {
            if (appProcess == null) continue;

            if (appProcess.pid == pid) return appProcess.processName;
        }

        return null;
    }
}
