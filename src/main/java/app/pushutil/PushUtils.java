/*
 * Static helpers for push handling: reading manifest meta-data, deciding whether the app is in the
 * foreground or its main process, checking notification permission and channels, and posting a
 * notification built from a PushNotification. isMainProcess relies on getProcessName and caches
 * its answer in a shared static field, so the first result holds for the rest of the process.
 * Configuration problems go through logConfigError, which throws in debuggable builds and only
 * logs otherwise, so checkChannelId can stop debug runs while release runs just log.
 */
package app.pushutil;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellara.luban.comm.push.exception.NotificationConfigException;
import com.wellara.luban.comm.push.platform.inke.InkePushDispatcher;
import com.quavatro.ingkee.logger.IKLog;

import compat.NotificationHelper;

import env.AppEnv;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import app.push3.PushNotification;

import notification.BitmapNotificationFactory;

import style.HttpImageLoader;

public class PushUtils {
    public static final String TAG = "PushUtils";

    /**
     * Null means not yet computed; the first isMainProcess call fills it and later calls skip the
     * process-name lookup.
     */
    public static Boolean mainProcessCache = null;

    /**
     * 获取meta data
     *
     * @param context 上下文
     * @return Bundle
     */
    public static Bundle getMetaData(Context context) {
        // Any failure in the package lookup yields null rather than propagating, so callers must
        // handle a null Bundle.
        try {
            return context.getPackageManager().
                    getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isAppInBackground(Context context) {
        boolean background = true;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The process list is consulted only above API 20; on older versions, or without an
        // ActivityManager, the method reports background.
        if (activityManager != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> appProcessInfos  = activityManager.getRunningAppProcesses();
            if (appProcessInfos != null) {
                for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
                    if (appProcessInfo == null) {
                        continue;
                    }
                    // A process counts only at IMPORTANCE_FOREGROUND and only if its pkgList holds
                    // this app's package; the break leaves just the package loop, so later
                    // processes are still scanned but background stays false.
                    if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        String[] pkgList = appProcessInfo.pkgList;
                        for (String pkg : pkgList) {
                            if (TextUtils.equals(pkg, context.getPackageName())) {
                                background = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return background;
    }

    /**
     * 判断是否在主进程
     */
    public static  boolean isMainProcess(Context context){
        // A process whose name differs from the package name, or a null name from getProcessName,
        // gives false and is cached as such.
        if (mainProcessCache == null) {
            mainProcessCache = context.getPackageName().equals(PushUtils.getProcessName(context));
        }
        return mainProcessCache;
    }

    /**
     * 判断是否开启了推送
     */
    public static boolean isNotificationEnabled(Context context) {
        try {
            return NotificationHelper.from(context).areNotificationsEnabled();
        } catch (NoSuchMethodError error) {
            // If the method is missing at runtime, notifications are reported as disabled instead
            // of crashing.
            return false;
        }
    }

    /**
     * 获取进程号对应的进程名
     *
     * @param context 上下文
     * @return 进程名
     */
    public static String getProcessName(Context context) {
        String processName = null;
        FileInputStream fin = null;
        // /proc/self/cmdline holds the process name followed by a NUL byte; only the first 64
        // bytes are read, so longer names come back cut at 64.
        byte[] read_buffer = new byte[64];
        try {
            fin = new FileInputStream("/proc/self/cmdline");
            int len = fin.read(read_buffer);
            int index = PushUtils.indexOfByte(read_buffer, (byte) 0);
            // Example: bytes "com.x.app:push" then NUL give index 14 and the 14-character name; an
            // index of 0 or -1 (no NUL) falls back to the byte count read.
            processName = new String(read_buffer, 0, index > 0 ? index : len);
        } catch (IOException e) {
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                   //ignore
                }
            }
        }

        // 读取失败时通过ActivityManager按pid查找
        if (TextUtils.isEmpty(processName)) {
            // Fallback when cmdline gave nothing: match this pid in the running-process list; any
            // failure, including a null list, leaves processName null.
            try {
                int pid = android.os.Process.myPid();
                ActivityManager am = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningAppProcessInfo info : am
                        .getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        processName = info.processName;
                        break;
                    }
                }
            } catch (Throwable th) {
            }
        }

        return processName;
    }

    /**
     * 创建新的线程
     *
     * @param runnable 待执行的任务
     */
    public static void runOnNewThread(Runnable runnable) {
        // Starts a new unpooled thread per call; the caller gets no handle to join or cancel it.
        new Thread(runnable).start();
    }

    /**
     * Linear scan returning the first position of ch, or -1 when absent; getProcessName uses it to
     * find the NUL terminator.
     */
    public static int indexOfByte(byte[] raw, byte ch) {
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 展示通知栏通知
     *
     * @param context 上下文
     * @param model   push消息
     */
    public static void showNotification(Context context, PushNotification model) {
        // The notification is built outside the try, so failures while building propagate to the
        // caller; only exceptions from notify are logged and swallowed.
        Notification notification = new BitmapNotificationFactory(context, new HttpImageLoader())
                .createNotification(context, model);
        try {
            NotificationHelper.from(context).notify(model.getNotificationId(), notification);
        } catch (Exception e) {
            IKLog.e(TAG, "showNotification:" + e.getMessage());
        }
    }

    /**
     * 根据当前是否是可调式应用，处理错误消息，线上应用则进行错误log记录；如果为可调式应用则进行crash提示
     *
     * @param msg string msg
     */
    public static void logConfigError(String msg) {
        // Debuggable builds fail fast with NotificationConfigException so misconfiguration
        // surfaces during development; release builds only log.
        if (AppEnv.isDebuggable()) {
            throw new NotificationConfigException(msg);
        } else {
            IKLog.e("LubanComm", msg);
        }
    }

    public static PendingIntent createPendingIntent(Context context, String pushData, int requestCode) {
        // Targets InkePushDispatcher with the raw push payload under the "data" extra; NEW_TASK
        // lets the activity start from a non-activity context such as a notification tap.
        Intent intent = new Intent(context, InkePushDispatcher.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", pushData);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with the
        // same requestCode, so distinct notifications need distinct request codes to keep their
        // own payloads.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 校验ChannelId的有效性
     * @param context context
     * @param channelIdFromPush channelId
     * @param rawMessage 原始数据
     */
    public static void checkChannelId(@NonNull Context context, @Nullable String channelIdFromPush, String rawMessage) {
        // An empty channel id is reported with the raw message for diagnosis and ends the check,
        // since there is no channel to look up.
        if (TextUtils.isEmpty(channelIdFromPush)) {
            logConfigError("channel_id不能为空，请检查服务推送数据，原始数据为：" + rawMessage);
            return;
        }

        // A non-empty id must name a channel already registered with the notification system;
        // otherwise it is reported as not matching the configured channels.
        if(NotificationHelper.from(context).getNotificationChannel(channelIdFromPush) == null){
            logConfigError("channel_id为：" + channelIdFromPush + "，与lubancomm或者luban_laucher初始化时配置的channel信息匹配不上");
        }
    }

    /**
     * 判断id是否无效（为空或全为0）
     */
    public static boolean isInvalidId(@Nullable String id) {
        // Null, empty, or exactly equal to the fixed placeholder counts as invalid; any other
        // value is treated as valid.
        return  (TextUtils.isEmpty(id) || "000000000000000000000000000000000000".equals(id));
    }
}
