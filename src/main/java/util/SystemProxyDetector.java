package util;

import android.text.TextUtils;

/**
 * The system HTTP proxy as "host:port", or "no" when none is set.
 */
public class SystemProxyDetector {

    public static String detect() {
        String host = System.getProperty("http.proxyHost");
        // When only the host is set, the port defaults to "80", giving for example "proxy:80".
        return TextUtils.isEmpty(host) ? "no" : host + ":" + System.getProperty("http.proxyPort", "80");
    }
}
