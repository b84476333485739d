/*
 * Reads Android system properties by reflection on the hidden SystemProperties.get(String), which
 * is looked up once when the class loads. getSystemProperty returns null whenever that lookup or
 * the call fails, and isVivoRom treats any non-empty value of the vivo version property as a vivo
 * ROM. needAskLocationPermissionVivo6 walks the vendor permission manager's monitored list, then
 * its trusted list, for this app's package. Reflection failures in that method reach the caller as
 * exceptions.
 */
package com.quavatro.ingkee.tracker.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * 系统工具类
 */
public class SystemInfoUtils {

    public static final String SYSTEM_VERSION_VIVO = "ro.vivo.os.version";

    /**
     * Filled in during class initialization and stays null if the class or method cannot be found.
     */
    public static final Method getStringPropertyMethod = getStringPropertyMethod();

    @SuppressLint("PrivateApi")
    @Nullable
    public static Method getStringPropertyMethod() {
        Class<?> c;
        try {
            c = Class.forName("android.os.SystemProperties");
        } catch (Exception e) {
            try {
                // Second attempt through the system class loader, used only if Class.forName
                // fails.
                c = ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
            } catch (Exception ee) {
                ee.printStackTrace();
                return null;
            }
        }
        try {
            return c.getMethod("get", String.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static String getSystemProperty(@NonNull String propName) {
        String result = null;
        if (getStringPropertyMethod != null) {
            try {
                // The target is a static method, so the receiver is null, and a non-null result is
                // trimmed.
                result = (String) getStringPropertyMethod.invoke(null, propName);
                if (result != null) result = result.trim();
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static boolean isVivoRom() {
        String prop = getSystemProperty(SYSTEM_VERSION_VIVO);
        // A missing property gives null and an empty one gives "", and both count as not vivo.
        return !TextUtils.isEmpty(prop);
    }

    @RequiresApi(api = 19)
    public static boolean needAskLocationPermissionVivo6(@NonNull Context context) throws Exception {
        final String packageName = context.getPackageName();
        Class<?> mVivoPermissionManager = Class.forName("com.vivo.services.security.client.VivoPermissionManager");
        Method mVivoPermissionManager_getVPM = mVivoPermissionManager.getDeclaredMethod("getVPM", Context.class);
        Object mVpm = mVivoPermissionManager_getVPM.invoke(null, context);
        if (mVpm == null) {
            throw new Exception("can't get VivoPermissionManager");
        }

        Method mVivoPermissionManager_getMonitorAppList = mVivoPermissionManager.getDeclaredMethod("getMonitorAppList");
        Method mVivoPermissionManager_getTrustedAppList = mVivoPermissionManager.getDeclaredMethod("getTrustedAppList");
        mVivoPermissionManager_getMonitorAppList.setAccessible(true);
        mVivoPermissionManager_getTrustedAppList.setAccessible(true);

        // Unchecked casts: elements are used only through reflection, so their runtime type is
        // never checked here.
        @SuppressWarnings("unchecked") List<Object> monitorAppList = (List<Object>) mVivoPermissionManager_getMonitorAppList.invoke(mVpm);
        @SuppressWarnings("unchecked") List<Object> trustedAppList = (List<Object>) mVivoPermissionManager_getTrustedAppList.invoke(mVpm);

        if (monitorAppList != null) {
            for (Object info : monitorAppList) {
                if (info == null) continue;
                Class<?> mVivoPermissionInfo = Class.forName("com.vivo.services.security.client.VivoPermissionInfo");
                Field mVivoPermissionInfo_WARNING = mVivoPermissionInfo.getDeclaredField("WARNING");
                mVivoPermissionInfo_WARNING.setAccessible(true);
                // The WARNING value is read on each monitored entry and compared with the
                // permission result below.
                int WARNING = (Integer) mVivoPermissionInfo_WARNING.get(info);

                Class<?> mInfo_Class = info.getClass();
                Field mVivoPermissionInfo_mPackageName = mInfo_Class.getDeclaredField("mPackageName");
                mVivoPermissionInfo_mPackageName.setAccessible(true);
                Object mPackageName = mVivoPermissionInfo_mPackageName.get(info);

                // equals on an Object field matches only when the field holds an equal String.
                if (packageName.equals(mPackageName)) {
                    Method mVivoPermissionInfo_getPermissionResult = mInfo_Class.getDeclaredMethod("getPermissionResult", int.class);
                    mVivoPermissionInfo_getPermissionResult.setAccessible(true);
                    int result = (int) mVivoPermissionInfo_getPermissionResult.invoke(info, 12);
                    if (result == WARNING) {
                        return true;
                    }
                    // The first monitored entry for this package decides the answer, and the
                    // trusted list is then skipped.
                    return false;
                }
            }
        }
        if (trustedAppList != null) {
            for (Object info : trustedAppList) {
                if (info == null) continue;
                Field mVivoPermissionInfo_mPackageName = info.getClass().getDeclaredField("mPackageName");
                mVivoPermissionInfo_mPackageName.setAccessible(true);
                Object mPackageName = mVivoPermissionInfo_mPackageName.get(info);
                if (packageName.equals(mPackageName)) {
                    return false;
                }
            }
        }
        // A package found in neither list needs to be asked.
        return true;
    }
}
