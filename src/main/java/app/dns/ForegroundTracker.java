/*
 * Counts activities that are started but not yet stopped, through Application lifecycle callbacks,
 * to tell whether the app is in the foreground. register adds a callback that notifies the
 * listener with true when the count leaves zero and with false when it returns to zero.
 * isForeground reads the same static counter, which DnsConfigHelper's handler also checks before
 * each refresh.
 */
package app.dns;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

public class ForegroundTracker {

    /**
     * One static counter shared by every registered callback.
     */
    public static int activeCount = 0;  // record the number of active activity

    public static int getActiveCount() {
        return activeCount;
    }

    public static int increment() {
        return activeCount++;
    }

    public static int decrement() {
        return activeCount--;
    }

    public static boolean isForeground() {
        return activeCount > 0;
    }

    /**
     * 动态判断本地APP前后台状态
     */
    public static void register(@NonNull Application app, @NonNull final ForegroundListener listener) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Checked before incrementing, so only the first start from zero notifies: 0 →
                // notify(true) → 1.
                if (getActiveCount() <= 0) {
                    listener.onForegroundChanged(true);
                }
                increment();
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Decremented before the check, so stopping the last activity (1 → 0) notifies
                // false.
                decrement();
                if (getActiveCount() <= 0) {
                    listener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }
}
