package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import app.util.NetUtil;

import com.quavatro.ingkee.tracker.utils.NetworkTypeUtils;

/**
 * Connectivity, proxy and VPN state, and the network type sent as "conn".
 */
public class NetworkState {

    public static boolean isNetworkAvailable(Context context) {
        // Only as reliable as NetUtil's check.
        return NetUtil.isNetworkConnected(context);
    }

    /** A proxy set through the JVM's http.proxyHost property. */
    public static boolean hasSystemProxy() {
        // Reads the JVM property only. A proxy set in the device settings is reported by
        // hasProxyConfig instead.
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    /** A proxy set in the device's network settings. */
    @SuppressWarnings("deprecation")
    public static boolean hasProxyConfig() {
        // Reads the device's global proxy host; a proxy set only as a JVM property does not show
        // up here.
        return !TextUtils.isEmpty(android.net.Proxy.getDefaultHost());
    }

    public static boolean isVpnActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Checks every network, not just the default one, so a VPN counts even when it is not
        // routing the current traffic.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // getNetworkCapabilities can return null for a network that has just gone away; such a
            // network is skipped.
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type as NetworkTypeUtils gives it: "wifi", the mobile kind, "ethernet", "bluetooth",
     * "unknown", or "no_network" when offline.
     */
    public static String getNetworkType(Context context) {
        // Passes on NetworkTypeUtils's result unchanged.
        return NetworkTypeUtils.getNetworkType(context);
    }
}
