/*
 * Registers a push observer that does two things with each incoming JSON message. While buffering
 * is switched on, it queues the message for later retrieval. When the app's launch activity is not
 * in any running task, it relaunches the app on the main thread 50 ms later. The single INSTANCE
 * holds both the pending list and the buffering flag. Nothing happens until registerListener is
 * called, and setBuffering decides whether messages are kept. The app counts as foreground when
 * the launch activity's class name matches the top or base activity of one of up to 100 running
 * tasks.
 */
package app.push.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;


import androidx.annotation.NonNull;

import app.push.PushFacade;
import app.push.PushReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PushListenerManager {
    public static final PushListenerManager INSTANCE = new PushListenerManager();

    /**
     * Copy-on-write, so the push callback can append while another thread iterates.
     * getPendingMessages hands out this live list rather than a copy.
     */
    public final CopyOnWriteArrayList<JSONObject> pendingMessages = new CopyOnWriteArrayList<>();

    /**
     * volatile, so a value written by setBuffering on one thread is seen by the push callback
     * running on another.
     */
    public volatile boolean buffering = false;

    public static PushListenerManager getInstance() {
        return INSTANCE;
    }

    public void registerListener() {
        PushFacade.getInstance().addObserver(new PushReceiver() {
            @Override
            public void onRegisterResult(Context context, int i, String str) {
            }

            @Override
            public boolean onMessage(@NonNull final Context context, int i, @NonNull JSONObject data) {
                // Messages are kept while buffering.
                if (isBuffering()) {
                    PushListenerManager.this.pendingMessages.add(data);
                }
                if (isAppForeground(context)) {
                    return false;
                }
                // Bring the app up shortly after the push arrives when it is not running.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PushListenerManager.this.launchApp(context);
                    }
                }, 50L);
                return false;
            }

            @Override
            public void onMessageClicked(Context context, int i, JSONObject data) {
            }
        });
    }

    public boolean isBuffering() {
        return this.buffering;
    }

    public void launchApp(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The context is the application's or a service's, so the activity needs a task of its own.
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public List<JSONObject> getPendingMessages() {
        return this.pendingMessages;
    }

    private boolean isActivityRunning(Context context, String activityName) {
        // Only the 100 most recent tasks are examined, so a launch activity in an older task is
        // not found and the app is relaunched.
        for (ActivityManager.RunningTaskInfo info : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(100)) {
            if (info.topActivity.getClassName().equals(activityName) || info.baseActivity.getClassName().equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAppForeground(Context context) {
        return isActivityRunning(context, getLaunchActivityName(context));
    }

    private String getLaunchActivityName(Context context) {
        Intent baseIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (baseIntent != null) {
            return baseIntent.getComponent().getClassName();
        }
        // With no launch intent for the package, the name searched for becomes
        // "<package>.MainActivity".
        return context.getApplicationContext().getPackageName() + ".MainActivity";
    }
}
