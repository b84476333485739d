/*
 * Static helpers for the push code. They read the app's manifest metadata and post a notification
 * whose tap opens InkePushDispatcher with the message data. They also tell whether this is the
 * main process or whether the app is in the background, check that notifications are enabled, and
 * run work on a fresh thread. The process name is read from /proc/self/cmdline, falling back to
 * the running-process list. isMainProcess caches its comparison of that name with the package name
 * for the rest of the process's life.
 */
package app.push.core;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.wellara.luban.comm.push.platform.inke.InkePushDispatcher;

import compat.NotificationHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class PushUtils {
    public static final String TAG = "PushTest";
    /**
     * Null until isMainProcess first runs. The check is not synchronized, so two threads may both
     * compute it, but they reach the same value.
     */
    public static Boolean mainProcessCache = null;

    public static Bundle getMetaData(Context ctx) {
        try {
            // Any failure returns null rather than throwing.
            return ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            return null;
        }
    }

    public static void showNotification(Context context, String data, String id, String des) {
        // The id argument becomes the notification title and des becomes its text. The
        // notification id is always 123, so each call replaces the notification already shown
        // instead of adding another.
        NotificationHelper.from(context).notify(123, buildNotification(context, data, id, des));
    }

    public static Notification buildNotification(Context context, String data, String title, String content) {
        // Uses the Notification.Builder constructor that takes a channel id, which exists from API
        // 26. Auto-cancel dismisses the notification once it is tapped.
        return new Notification.Builder(context, "test_channel_group_id1").setContentTitle(title).setContentText(content).setAutoCancel(true).setPriority(Notification.PRIORITY_DEFAULT).setContentIntent(createPendingIntent(context, data)).build();
    }

    public static PendingIntent createPendingIntent(Context context, String data) {
        Intent mainIntent = new Intent(context, InkePushDispatcher.class);
        // A new task is needed to start an activity from a non-activity context.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.putExtra("data", data);
        // The pending intent is shared by every notification, so each new one updates its data.
        return PendingIntent.getActivity(context, 123, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static boolean isMainProcess(Context context) {
        if (mainProcessCache == null) {
            mainProcessCache = context.getPackageName().equals(getProcessName(context));
        }
        return mainProcessCache;
    }

    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the app is reported as being in the background.
        if (am == null) {
            return true;
        }
        // Above API 20, the process list is searched for a foreground-importance process whose
        // package list includes this package. Older versions compare the package of the top
        // activity in the most recent task instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess != null && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String pkg : appProcess.pkgList) {
                            if (TextUtils.equals(pkg, context.getPackageName())) {
                                return false;
                            }
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
            if (runningTasks != null && runningTasks.get(0) != null) {
                ComponentName componentName = runningTasks.get(0).topActivity;
                if (componentName != null && TextUtils.equals(componentName.getPackageName(), context.getPackageName())) {
                    return false;
                }
            }
        }
        // Every case not proven foreground counts as background, including a null process list or
        // no matching foreground process.
        return true;
    }

    public static String getProcessName(Context context) {
        String str = null;
        FileInputStream fileInputStream = null;
        // Only the first 64 bytes are read, so a longer process name comes back cut short.
        byte[] b = new byte[64];
        try {
            fileInputStream = new FileInputStream("/proc/self/cmdline");
            int read = fileInputStream.read(b);
            // The command line is NUL-terminated; cut at the first NUL if there is one.
            int end = indexOf(b, (byte) 0);
            // end > 0 rules out a NUL at index 0. In that case, or when no NUL is found, the whole
            // count of bytes read is used.
            if (end > 0) {
                str = new String(b, 0, end);
            } else {
                str = new String(b, 0, read);
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
            // An IOException leaves str null, so the process-list fallback below runs. Any other
            // Throwable closes the stream and is rethrown.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
        } catch (Throwable th) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
            throw th;
        }
        // Fall back to the running process list when the command line gave nothing.
        if (TextUtils.isEmpty(str)) {
            // Any failure in the fallback is swallowed, so the method can return null.
            try {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        str = info.processName;
                        break;
                    }
                }
            } catch (Throwable th) {
            }
        }
        return str;
    }

    /**
     * Linear scan that returns the first index holding value, or -1 if there is none. For example,
     * the bytes of "a.b" followed by NUL give 3.
     */
    public static int indexOf(byte[] bytes, byte value) {
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            if (bytes[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isPushSupported(Context context) {
        try {
            // NoSuchMethodError is caught, so a runtime that lacks the method reports push as
            // unsupported instead of crashing.
            return NotificationHelper.from(context).areNotificationsEnabled();
        } catch (NoSuchMethodError e) {
            return false;
        }
    }

    public static void runOnNewThread(Runnable action) {
        // Every call starts a new thread that is not pooled.
        new Thread(action).start();
    }
}
