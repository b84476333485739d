/*
 * Classifies the device's active connection as no network, Wi‑Fi, a mobile generation ("2G" to
 * "5G", or "mobile"), Bluetooth, Ethernet or unknown, using ConnectivityManager and
 * TelephonyManager. getNetworkType is the entry point: it checks internet reachability first, then
 * each transport in a fixed order, and for mobile it reads a numeric radio type and maps it to a
 * generation label. LTE is promoted to "5G" through is5G, which on API 30+ reads an override type
 * kept in a static field that a telephony display-info listener updates. That listener is
 * registered lazily, at most once at a time, guarded by an atomic flag. Every check returns a
 * negative result when a permission or system service is missing, rather than throwing.
 */
package com.quavatro.ingkee.tracker.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RestrictTo;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import r0.PermissionCheck;

/**
 * 网络类型判断工具, 包括5g网络的判断.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NetworkTypeUtils {

    /**
     * Latest override network type delivered by AtomPhoneStateListener, written on the callback
     * thread and read by callers, hence volatile; it stays 0 until the first display-info callback
     * arrives.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    public volatile static int sOverrideNetType;

    /**
     * True while a display-info listener is registered or being registered;
     * getOverrideMobileNetType flips it with compareAndSet so concurrent callers register only one
     * listener, and resets it when registration fails so a later call can retry.
     */
    public final static AtomicBoolean sListenerSwitch = new AtomicBoolean(false);

    /**
     * Copies each display-info update's override network type into sOverrideNetType, which is the
     * only state it touches.
     */
    public static class AtomPhoneStateListener extends PhoneStateListener {
        /**
         * Private, so instances come only from getOverrideMobileNetType inside this class.
         */
        private AtomPhoneStateListener() {
        }

        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo info) {
            // TelephonyDisplayInfo exists only from API 30, so the read is guarded even though the
            // callback is only requested there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int newNetType = info.getOverrideNetworkType();
                if (newNetType != sOverrideNetType) {
                    sOverrideNetType = newNetType;
                }
            }
        }
    }

    /**
     * 网络类型
     */
    public final static class NetworkType {
        /** 无网络 */
        public final static String NO_NETWORK = "no_network";
        /** 未知网络 */
        public final static String UNKNOWN = "unknown";
        /** wifi网络 */
        public final static String WIFI = "wifi";
        /** 移动网络 */
        public final static String MOBILE = "mobile";
        /** 以太网网络 */
        public final static String ETHERNET = "ethernet";
        /** 蓝牙网络 */
        public final static String BLUETOOTH = "bluetooth";
    }

    /**
     * 获取网络连接状态.
     *
     * @note API版本差异:
     * <code>
     *      1. 如果是<=27的版本,调用getActiveNetworkInfo获取活动网络, NetworkInfo的getType做判断.
     *      2. 如果是>27的版本,调用getActiveNetwork获取活动网络, 通过hasTransport做判断.
     * </code>
     *
     * @param context 一个上下文.
     * @return 返回 `wifi`, `mobile`的细分类型, `ethernet`, `bluetooth`, `no_network`, `unknown`
     */
    @NonNull
    public static String getNetworkType(@NonNull Context context) {
        // Runs before any transport check, so a missing ACCESS_NETWORK_STATE permission makes this
        // return "no_network" even when the device is online.
        if (!isConnectingInternet(context)) return NetworkType.NO_NETWORK;

        // Wi‑Fi is tested before cellular, so a network reporting both transports is labelled
        // "wifi".
        if (isWifiConnection(context)) return NetworkType.WIFI;

        if (isMobileConnection(context)) {
            // Returns 0 without READ_PHONE_STATE, and 0 matches no case in parseMobileNetType, so
            // the result is then the plain "mobile".
            int netType = getMobileNetType(context);

            return parseMobileNetType(netType, context);
        }

        // Bluetooth is tested before Ethernet; a network with neither of the four transports falls
        // through to "unknown".
        if (isBluetoothConnection(context)) return NetworkType.BLUETOOTH;

        if (isEthernetConnection(context)) return NetworkType.ETHERNET;

        return NetworkType.UNKNOWN;
    }

    /**
     * 注意: 需要android.Manifest.permission.READ_PHONE_STATE权限.
     * <br>
     *
     * 获取移动网络类型, 优先使用 TelephonyManager 的 getNetworkType 和 getDataNetworkType.
     *
     * @note 规则:
     * <code>
     *      1. 先使用 getNetworkType, 获取不到时在 API >= 24 上使用 getDataNetworkType.
     *      2. 仍获取不到会参照ConnectivityManager.getActiveNetworkInfo.
     * </code>
     *
     * @param context 一个上下文.
     * @return 移动网络类型, 没有权限或获取不到时返回 0.
     */
    public static int getMobileNetType(@NonNull Context context) {
        // NETWORK_TYPE_UNKNOWN is 0, the value every early exit and failed lookup returns.
        int netType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

        // Both TelephonyManager queries below need READ_PHONE_STATE, so without it no lookup is
        // attempted.
        if (PermissionCheck.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            TrackerLogger.d("no read phone state permission");
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }

        TelephonyManager phoneMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneMgr == null) return TelephonyManager.NETWORK_TYPE_UNKNOWN;

        //API >= Build.VERSION_CODES.N 才可以调用 getDataNetworkType.
        if ((netType = phoneMgr.getNetworkType()) == TelephonyManager.NETWORK_TYPE_UNKNOWN
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Reached only when getNetworkType gave UNKNOWN and the API is 24 or higher; below 24
            // the UNKNOWN result goes straight to the ConnectivityManager fallback.
            netType = phoneMgr.getDataNetworkType();
        }

        // Last resort: the active NetworkInfo subtype uses the same TelephonyManager
        // NETWORK_TYPE_* numbering, so it feeds parseMobileNetType the same way.
        if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr == null) {
                return TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }

            NetworkInfo activity = conMgr.getActiveNetworkInfo();
            // With no active network the value stays UNKNOWN (0).
            if (activity != null) netType = activity.getSubtype();
        }

        return netType;
    }

    /**
     * 注意: 需要android.Manifest.permission.READ_PHONE_STATE权限.
     * <br>
     *
     * 适配Android 11的方式, 首次调用时注册显示信息监听, 返回最近一次的 override 网络类型.
     *
     * @param context 一个上下文.
     * @return override 网络类型.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    public static int getOverrideMobileNetType(@NonNull Context context) {
        // Only the caller that moves the flag from false to true registers; every other call just
        // reads the cached value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && sListenerSwitch.compareAndSet(false, true)) {
            TelephonyManager phoneMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (phoneMgr == null) {
                // Resets the flag so a later call can try again once the service is available.
                sListenerSwitch.compareAndSet(true, false);
                return TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }

            try {
                // Registration is asynchronous, so the first call usually returns 0 because no
                // callback has arrived yet; later calls see updates.
                phoneMgr.listen(new AtomPhoneStateListener(),
                        PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
            } catch (Throwable e) {
                // On any failure, for example a missing permission, the flag is cleared so the
                // next call retries registration.
                sListenerSwitch.compareAndSet(true, false);
                e.printStackTrace();
            }
        }

        // Returns whatever the listener last stored, which may lag behind the current network.
        return sOverrideNetType;
    }

    /**
     * 是否是5g网络.
     * <br>
     *
     * API >= Build.VERSION_CODES.R 时先参照 getOverrideMobileNetType 的结果, 否则参照 isNRConnection.
     *
     * @param context 一个上下文.
     * @return 是否是5g网络.
     */
    public static boolean is5G(@NonNull Context context) {
        // On API 30+ the override type is tried first, and the reflective NR check is still
        // consulted when the override says nothing about 5G.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int netType = getOverrideMobileNetType(context);
            // LTE_ADVANCED_PRO is counted as 5G here along with both NR_NSA overrides; for example
            // an LTE radio type with an NR_NSA override becomes "5G" in parseMobileNetType.
            return netType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO
                    || netType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                    || netType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
                    || isNRConnection(context);
        } else {
            return isNRConnection(context);
        }
    }

    /**
     * 是否是NR连接状态(5G网络).
     * 需要定位和读取手机状态权限, 通过反射调用 ServiceState 的 getNrStatus / getNrState 获取状态,
     * 状态值为 3 (NR_STATE_CONNECTED) 时认为是5G网络.
     *
     * @param context 一个上下文.
     * @return 是否是NR连接状态.
     */
    public static boolean isNRConnection(@NonNull Context context) {
        // Below API 28 this always returns false without touching telephony.
        if (28 <= Build.VERSION.SDK_INT) {
            try {
                // Either permission missing gives false rather than an exception.
                if (PermissionCheck.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                    || PermissionCheck.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) return false;

                TelephonyManager phoneMgr = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (phoneMgr == null) return false;

                ServiceState serviceState = phoneMgr.getServiceState();
                if (serviceState == null) return false;

                // Scans the runtime ServiceState class for the first declared method with either
                // name; if neither exists getNrMethod stays null.
                Method getNrMethod = null;
                for (Method method : serviceState.getClass().getDeclaredMethods()) {
                    if (method.getName().equals("getNrStatus")
                            || method.getName().equals("getNrState")) {
                        getNrMethod = method;
                        getNrMethod.setAccessible(true);
                        break;
                    }
                }

                int nrStatus = 0;
                try {
                    // A null method or a failed call throws, the inner catch swallows it, and
                    // nrStatus keeps 0, so the result is false.
                    Object result = getNrMethod.invoke(serviceState);
                    if (result != null) nrStatus = (int) result;
                } catch (Throwable ignore) { }

                // Only a status value of exactly 3 counts as an NR connection.
                return nrStatus == 3;
            } catch (Throwable ignore) { }
        }

        return false;
    }

    /**
     * 判断是否是蓝牙连接.
     *
     * @param context 一个上下文.
     * @return 是否是蓝牙连接.
     */
    public static boolean isBluetoothConnection(@NonNull Context context) {
        // Same guard as the other transport checks: no ACCESS_NETWORK_STATE means false.
        if (PermissionCheck.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            TrackerLogger.d("no access network state permission");
            return false;
        }

        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) return false;

        // Up to API 27 the older NetworkInfo type is used; from 28 the active network's
        // NetworkCapabilities transport decides.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            NetworkInfo activity = conMgr.getActiveNetworkInfo();
            if (activity == null) return false;

            return activity.getType() == ConnectivityManager.TYPE_BLUETOOTH
                    && activity.isConnected() && activity.isAvailable();
        } else {
            Network network = conMgr.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities capabilities = conMgr.getNetworkCapabilities(network);
            if (capabilities == null) return false;

            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        }
    }

    /**
     * 是否有网络连接.
     * <br>
     *
     * api >= 23(6.0)
     *      调用getActiveNetwork获取网络对象, 判断是否有互联网能力.
     * api < 23(6.0)
     *      调用getActiveNetworkInfo获取网络信息.
     *
     * @param context 一个上下文.
     * @return 是否有网络.
     */
    public static boolean isConnectingInternet(@NonNull Context context) {
        if (PermissionCheck.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            TrackerLogger.d("no access network state permission");
            return false;
        }

        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) return false;

        // This method switches at API 23, unlike the transport checks, which switch at API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = null;
            Network network = conMgr.getActiveNetwork();
            if (network != null) {
                capabilities = conMgr.getNetworkCapabilities(network);
            }

            // Requires only the INTERNET capability on the active network; it does not check that
            // the connection has been validated.
            return capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            //通过getActiveNetworkInfo获取网络连接.
            NetworkInfo activityInfo = conMgr.getActiveNetworkInfo();
            // Below API 23 the active network must be both connected and available.
            return activityInfo != null && activityInfo.isConnected() && activityInfo.isAvailable();
        }
    }

    /**
     * 是否是以太网连接.
     *
     * @param context 一个上下文.
     * @return 是否是以太网连接.
     */
    public static boolean isEthernetConnection(@NonNull Context context) {
        if (PermissionCheck.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            TrackerLogger.d("no access network state permission");
            return false;
        }

        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) return false;

        // Same two-path layout as isBluetoothConnection, checking the Ethernet type or transport.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            NetworkInfo activity = conMgr.getActiveNetworkInfo();
            if (activity == null) return false;

            return activity.getType() == ConnectivityManager.TYPE_ETHERNET
                    && activity.isConnected() && activity.isAvailable();
        } else {
            Network network = conMgr.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities capabilities = conMgr.getNetworkCapabilities(network);
            if (capabilities == null) return false;

            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        }
    }

    /**
     * 是否是移动网络连接.
     * <br>
     *
     * API > 27
     *      调用getActiveNetwork获取网络对象, 判断网络类型.
     * API <= 27
     *      调用getActiveNetworkInfo获取网络信息.
     *
     * @param context 一个上下文.
     * @return 是否是移动网络连接.
     */
    public static boolean isMobileConnection(@NonNull Context context) {
        if (PermissionCheck.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            TrackerLogger.d("no access network state permission");
            return false;
        }

        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) return false;

        // Same two-path layout, matching TYPE_MOBILE on old APIs and TRANSPORT_CELLULAR on newer
        // ones.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            NetworkInfo activity = conMgr.getActiveNetworkInfo();
            if (activity == null) return false;

            return activity.getType() == ConnectivityManager.TYPE_MOBILE
                    && activity.isConnected() && activity.isAvailable();
        } else {
            Network network = conMgr.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities capabilities = conMgr.getNetworkCapabilities(network);
            if (capabilities == null) return false;

            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
    }

    /**
     * 是否是wifi连接.
     * <br>
     *
     * API > 27
     *      调用getActiveNetwork获取网络对象, 判断网络类型.
     * API <= 27
     *      调用getActiveNetworkInfo获取网络信息.
     *
     * @param context 一个上下文.
     * @return 在wifi、wimax网络下, 认为是wifi网络, 均返回true.
     */
    public static boolean isWifiConnection(@NonNull Context context) {
        if (PermissionCheck.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            TrackerLogger.d("no access network state permission");
            return false;
        }

        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) return false;

        // WiMAX counts as Wi‑Fi only on this API 27 and lower path; the capabilities path checks
        // TRANSPORT_WIFI alone.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            NetworkInfo activity = conMgr.getActiveNetworkInfo();
            if (activity == null) return false;

            int netType = activity.getType();
            return (netType == ConnectivityManager.TYPE_WIFI
                        || netType == ConnectivityManager.TYPE_WIMAX)
                    && activity.isConnected() && activity.isAvailable();
        } else {

            Network network = conMgr.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities capabilities = conMgr.getNetworkCapabilities(network);
            if (capabilities == null) return false;

            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
    }

    /**
     * 解析移动网络的网络状态 -> 2G, 3G, 4G, 5G...
     *
     * @param netType 正常情况下是 {@link TelephonyManager#getNetworkType}
     *                和 {@link TelephonyManager#getDataNetworkType}
     * @param context 一个上下文.
     * @return 解析出来的移动网络类型, `5G`, `4G` ..., 无法识别时返回 `mobile`.
     */
    @NonNull
    public static String parseMobileNetType(int netType, @NonNull Context context) {
        // The fallback for any radio type not listed below, including 0 (unknown).
        String netTypeDes = "mobile";

        switch (netType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            // Listed CDMA/GSM-era types map to "2G".
            case TelephonyManager.NETWORK_TYPE_IDEN: netTypeDes = "2G"; break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_B: netTypeDes = "3G"; break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                // Only LTE needs a runtime check; is5G may register the display-info listener as a
                // side effect and needs READ_PHONE_STATE.
                if (!NetworkTypeUtils.is5G(context)) netTypeDes = "4G";
                else netTypeDes = "5G";
                break;
            case TelephonyManager.NETWORK_TYPE_NR: netTypeDes = "5G"; break;
        }
        // NETWORK_TYPE_NR maps to "5G" directly, without calling is5G.
        return netTypeDes;
    }
}
