/*
 * Finds the current process name and compares it with the package name, to tell whether the code
 * runs in the app's main process. The name is read from /proc/self/cmdline. When that read yields
 * nothing, it falls back to ActivityManager's running-process list, matched by pid.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class AppUtils {

    /**
     * Linear scan that returns the first index of c, or -1 if it is absent.
     */
    public static int indexOf(byte[] data, byte c) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 测试代码是否为主进程运行
     */
    public static boolean isMainProcess(Context context) {
        return TextUtils.equals(context.getPackageName(), readProcessName(context));
    }

    /**
     * 获取当前进程名
     * 
     * @param context 任何的上下文Context都可以
     * @return 当前进程名,或者null
     */
    public static String readProcessName(Context context) {
        String processName = null;
        // Only the first 64 bytes are read, so a longer process name is cut short.
        byte[] procBuffer = new byte[64];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream("/proc/self/cmdline");
            // read the full cmdline (contains args etc)
            int len = fis.read(procBuffer);
            // cmdline separates its arguments with NUL bytes, so cutting at the first NUL keeps
            // just the process name; with no NUL, or a NUL at index 0, the read length is used
            // instead.
            int limit = indexOf(procBuffer, (byte) 0);
            processName = new String(procBuffer, 0, limit > 0 ? limit : len);
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        // Runs when the file could not be read or gave an empty name; returns null if no running
        // process matches this pid.
        if (TextUtils.isEmpty(processName)) {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager am = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
                    if (appProcess.pid == pid) {
                        return appProcess.processName;
                    }
                }
            } catch (Throwable ignore) {
            }
        }
        return processName;
    }
}
