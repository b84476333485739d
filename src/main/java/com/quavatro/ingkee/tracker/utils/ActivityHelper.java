/*
 * Finds the process's Application and uses it to initialize AppForegroundTracker, then answers
 * background queries from that tracker. initIfNeed tries three sources in order: the given context
 * if it is an Application, its application context, then a reflective call to
 * ActivityThread.currentApplication. It stops at the first that works; if all fail, nothing is
 * initialized. isBackground only delegates, so its answer depends on initIfNeed having run.
 */
package com.quavatro.ingkee.tracker.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.quavatro.ingkee.logger.IKLog;

import java.lang.reflect.Method;

import annotation.Initializer;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lifecycle.AppForegroundTracker;

public class ActivityHelper {
    public static final ActivityHelper sInstance = new ActivityHelper();

    public static final String TAG = "ActivityHelper";

    @SuppressLint("PrivateApi")
    @Nullable
    private Application getApplication() {
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method getApplicationMethod = cls.getMethod("currentApplication");
            return (Application)getApplicationMethod.invoke(null, (Object[]) null);
        } catch (Throwable e) {
            IKLog.e(TAG, "无法通过反射获取Application", new Object[0]);
        }
        return null;
    }

    @NonNull
    public static ActivityHelper getInstance() {
        return sInstance;
    }

    @Initializer
    public void initIfNeed(@Nullable Context context) {
        if (context instanceof Application) {
            AppForegroundTracker.getInstance().initialize((Application) context);
            return;
        }

        if (null != context) {
            Context app = context.getApplicationContext();
            if (app instanceof Application) {
                AppForegroundTracker.getInstance().initialize((Application) app);
                return;
            }
        }

        // Last resort for a null context, or for one whose application context is not an
        // Application.
        Application app = getApplication();
        if (null != app) {
            AppForegroundTracker.getInstance().initialize(app);
        }
    }

    public boolean isBackground() {
        return AppForegroundTracker.getInstance().isInBackground();
    }
}
