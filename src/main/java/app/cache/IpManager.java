/*
 * Persists the list of server addresses as one "ip:port;"-joined string in a private
 * SharedPreferences file. IpCache also keeps an in-memory copy. saveHosts ignores null or empty
 * lists, and the text is written only when it changes. loadHosts returns the memory copy if one is
 * set; otherwise it parses the stored text and logs a warning when nothing is found. clearHosts
 * erases both the file and the memory copy.
 */
package app.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.config.ConfigurationManager;
import app.util.AppLog;

import address.ServerAddress;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;

public class IpManager {
    public static final String TAG="IpManager";

    /**
     * Built in a static initializer from ConfigurationManager.getContext(). The preference key
     * "Connection" differs from the file name "connection".
     */
    public static final IpCache ipCache = new IpCache(ConfigurationManager.getContext(), "Connection");


    /**
     * 保存到 ipCache 中
     */
    public static void saveHosts(List<ServerAddress> hosts) {
        // Skipping empty input means an empty list never overwrites stored hosts.
        if (hosts == null || hosts.size() < 1) {
            return;
        }
        AppLog.info(TAG, "更新 host: " + hosts.toString());

        ipCache.save(hosts);
    }

    public static void clearHosts() {
        ipCache.clear();
    }

    public static List<ServerAddress> loadHosts() {
        //加载到内存缓存

        List<ServerAddress> hosts = ipCache.load();
        // The result can be null, not only empty, when nothing parseable is stored, so callers
        // must check for null.
        if (hosts == null || hosts.size() < 1) {
            AppLog.warn(TAG, "用户链接地址为空，重新请求地址");
        }
        return hosts;
    }


    public static class IpCache {
        public static final String PREF_NAME = "connection";

        public String key;
        public final SharedPreferences prefs;
        public List<ServerAddress> cachedHosts;


        public IpCache( Context context, String key) {
            this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            this.key = key;
        }

        /**
         * Appends ";" after each entry, so two hosts give "a;b;". The trailing empty piece
         * disappears when load splits the text.
         */
        public void save(@NonNull List<ServerAddress> hosts) {
            StringBuilder stringBuilder = new StringBuilder();
            for (ServerAddress host : hosts) {
                stringBuilder.append(host.toString()).append(";");
            }

            String ipsText = stringBuilder.toString();


            final String old = prefs.getString(key, "");
            // When the text is unchanged, this returns before updating cachedHosts, which keeps
            // its old value.
            if (old.equals(ipsText)) {
                return;
            }
            prefs.edit().putString(key, ipsText).apply();

            synchronized (this) {
                // Caches the caller's list object itself, so later changes to that list show up in
                // load results.
                this.cachedHosts = hosts;
            }

        }

        public List<ServerAddress> load() {
            synchronized (this) {
                // Once the memory cache is filled it always wins over preferences.
                if (cachedHosts != null) {
                    return cachedHosts;
                }
            }


            final String ipsText = prefs.getString(key, "");
            String[] ipGroups = ipsText.split(";"); //尝试分离Ip

            List<ServerAddress> serverAddresses = null;

            for (String ipPort : ipGroups) {
                if (TextUtils.isEmpty(ipPort)) {
                    continue;
                }

                // Entries without exactly one ':' are skipped, such as a bare host or an IPv6
                // literal.
                String[] ipKeyValue = ipPort.split(":");
                if (ipKeyValue.length != 2) {
                    continue;
                }

                if (serverAddresses == null) {
                    serverAddresses = new ArrayList<>();
                }

                // Only the part count is checked, so a non-numeric port throws
                // NumberFormatException out of load.
                int port = Integer.parseInt(ipKeyValue[1]);
                ServerAddress serverAddress = new ServerAddress(
                        ipKeyValue[0], // ip
                        port
                );
                serverAddresses.add(serverAddress);
            }

            synchronized (this) {
                // Only a non-empty result is cached. Otherwise the next load reads preferences
                // again.
                if (serverAddresses != null && serverAddresses.size() > 0) {
                    this.cachedHosts = serverAddresses;
                }
            }

            return serverAddresses;
        }

        @SuppressLint("ApplySharedPref")
        public void clear() {
            // Clears the whole "connection" file first, then drops the memory copy.
            prefs.edit().clear().commit();
            synchronized (this) {
                cachedHosts = null;
            }
        }


    }
}
