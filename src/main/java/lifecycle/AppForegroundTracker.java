/*
 * Tracks whether any activity is started in order to tell foreground from background, and keeps a
 * weak reference to the most recently created activity. initialize registers lifecycle callbacks
 * once. Start and stop events adjust a static count, flip inBackground when it crosses zero, and
 * notify every listener on each event, even without a change. Listeners added later get the
 * current state at once.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 获取当前 activity、是否处于后台。
 */
public class AppForegroundTracker {

    public static final AppForegroundTracker instance = new AppForegroundTracker();

    public Application application;
    public WeakReference<Activity> currentActivity;
    public boolean inBackground = true;
    /**
     * The count is static, so it is shared by every instance; inBackground starts true until an
     * activity starts.
     */
    public static int startedCount = 0;

    public CopyOnWriteArrayList<ForegroundListener> listeners = new CopyOnWriteArrayList<>();

    public static AppForegroundTracker getInstance(){
        return instance;
    }

    /**
     * 是否在后台。
     *
     * @return 布尔
     */
    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * 移除前后台监听器。
     *
     * @param listener 监听器
     */
    public void removeListener(@NonNull ForegroundListener listener) {
        listeners.remove(listener);
    }



    /**
     * 注册 Activity 生命周期回调，监听应用前后台状态变化，只会注册一次。
     *
     * @param app 应用实例，传空值时内部会去获取当前的 application。
     */
    public void initialize(@Nullable Application app) {
        // The early return keeps the callbacks from being registered twice. If no application can
        // be found, nothing is registered and the state stays background.
        if (application != null) {
            return;
        }
        if (app == null) {
            app = getCurrentApplication();
        }
        if (app == null) {
            return;
        }

        application = app;
        app.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
    }

    @NonNull
    private Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // A weak reference does not keep the activity alive. It is updated on creation
                // only, not on resume.
                currentActivity = new WeakReference<>(activity);
            }

            public void onActivityStarted(@NonNull Activity activity) {
                // The count is checked before incrementing, so the move from 0 to 1 marks
                // foreground.
                if (getStartedCount() <= 0) {
                    inBackground = false;
                }
                incrementStartedCount();
                notifyListeners();
            }

            public void onActivityResumed(@NonNull Activity activity) {
            }

            public void onActivityStopped(@NonNull Activity activity) {
                // The count is decremented first. For example, if A and B start (count 2) and A
                // stops (count 1), the app stays in foreground; it goes to background only when
                // the count reaches 0.
                decrementStartedCount();
                if (getStartedCount() <= 0) {
                    inBackground = true;
                }
                notifyListeners();
            }

            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            public void onActivityDestroyed(@NonNull Activity activity) {
            }

            public void onActivityPaused(@NonNull Activity activity) {
            }
        };
    }

    public static int getStartedCount() {
        return startedCount;
    }

    private void notifyListeners() {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener may remove itself inside
        // its callback.
        for (ForegroundListener listener : listeners) {
            if (listener != null) {
                if (isInBackground()) {
                    listener.onBackground();
                } else {
                    listener.onForeground();
                }
            }
        }
    }

    public static int incrementStartedCount() {
        // This returns the value before incrementing; the callbacks ignore it.
        return startedCount++;
    }

    public static int decrementStartedCount() {
        return startedCount--;
    }

    @Nullable
    private Application getCurrentApplication() {
        try {
            // Reads the process's Application by reflection on ActivityThread.currentApplication.
            // Any failure is printed and yields null.
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            Method method = atClass.getMethod("currentApplication");
            return (Application) method.invoke(null, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取最近创建的 Activity。
     *
     * @return 未初始化或已被回收时返回 null。
     */
    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * 添加前后台监听器，并立即按当前状态回调一次。
     *
     * @param listener 监听器
     */
    public void addListener(@NonNull ForegroundListener listener) {
        // A null listener is skipped despite the annotation.
        if (listener != null) {
            listeners.add(listener);
            if (isInBackground()) {
                listener.onBackground();
            } else {
                listener.onForeground();
            }
        }
    }
}
