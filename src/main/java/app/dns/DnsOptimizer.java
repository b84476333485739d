/*
 * Keeps one preferred IPv4 and one preferred IPv6 address per hostname, chosen by ping round-trip
 * time from the candidate lists in a DnsConfigInfo. applyConfig, which DnsConfigHelper runs on a
 * worker thread, updates the switch threshold and walks each valid hostname entry, pinging its
 * IPv4 and then its IPv6 candidates. pingAndSelect replaces a cached entry only when the cached IP
 * is missing or failed, or is slower by more than the threshold. The two concurrent maps are read
 * by isOptimizedIp and pruned by removeIp when connections through a cached IP fail. The optional
 * listener sees each ping and the end of each pass.
 */
package app.dns;

import android.text.TextUtils;

import com.quavatro.ingkee.ikdnsoptimize.core.DnsConfigInfo;
import com.quavatro.ingkee.ikdnsoptimize.core.DnsNameIpsInfo;
import com.quavatro.ingkee.logger.IKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 1、ip优化算法
 * 2、ip存储
 */

public class DnsOptimizer {

    public static final String TAG = "Dns";
    /**
     * Minimum gain in ms needed to switch away from a working cached IP. With 2, cached 50 ms vs
     * new 47 ms switches (3 > 2), but 48 ms does not.
     */
    public volatile int switchThreshold = DEFAULT_SWITCH_THRESHOLD;
    public static final int DEFAULT_SWITCH_THRESHOLD = 2;
    /**
     * Concurrent maps because they are written on the config worker thread and read or pruned from
     * network event callbacks.
     */
    public final Map<String, IpEntry> ipv4Map = new ConcurrentHashMap<>();
    public final Map<String, IpEntry> ipv6Map = new ConcurrentHashMap<>();

    public static final DnsOptimizer INSTANCE = new DnsOptimizer();
    @NonNull
    public static DnsOptimizer getInstance() {
        return INSTANCE;
    }

    public void applyConfig(@NonNull DnsConfigInfo config) {
        // A null or empty host list does nothing: the threshold is unchanged and the listener is
        // not notified.
        if (config.httpdns_hostnames != null && config.httpdns_hostnames.size() > 0) {
            // A zero or negative buffer keeps the current threshold.
            if (config.httpdns_buffer > 0) {
                switchThreshold = config.httpdns_buffer;
            }
            cacheAll(config.httpdns_hostnames);
        }
    }

    public void setListener(@Nullable OptimizeListener listener) {
        this.listener = listener;
    }
    /**
     * Null means no ping or completion callbacks.
     */
    public OptimizeListener listener;


    /**
     * 缓存所有Domain映射的OptimizedIpEntry
     */
    private void cacheAll(ArrayList<DnsNameIpsInfo> httpdns_hostnames) {

        for (DnsNameIpsInfo item : httpdns_hostnames) {
            if (!isValidInfo(item)) continue;
            cacheIpv4(item);
            cacheIpv6(item);
        }

        // Fires once per pass after all hosts, even if every entry was skipped as invalid.
        if (this.listener != null) {
            this.listener.onOptimizeDone();
        }
    }

    /**
     * Requires a non-empty IPv4 list, so a host listing only IPv6 candidates is skipped entirely.
     */
    private boolean isValidInfo(DnsNameIpsInfo info) {
        return info != null && !TextUtils.isEmpty(info.hostname) && info.ip != null && info.ip.size() > 0;
    }

    /**
     * 选择优化IP，并缓存
     */
    private void pingAndSelect(@NonNull String host, @NonNull List<String> hostIps, @NonNull Map<String, IpEntry> memIpMap) {
        IpEntry storedIpEntry = memIpMap.get(host);  // 缓存的ip映射表
        String cachedIp = storedIpEntry == null ? null : storedIpEntry.ip;
        String optIp = null;

        int size = hostIps.size();
        // Starts at MAX_VALUE so the first qualifying RTT becomes the best candidate.
        int optRtt = Integer.MAX_VALUE;
        /* 用来 record缓存中 ip的rtt */
        int cachedRtt = -1;

        for (int i = 0; i < size; i++) {  // 逐个ip ping check
            String hostIp = hostIps.get(i);
            if (TextUtils.isEmpty(hostIp)) {
                continue;
            }

            int rtt = PingUtil.ping(hostIp);
            if (listener != null) {
                listener.onPing(host, hostIp, rtt);
            }
            IKLog.d(TAG, String.format(Locale.US, "ping host=%s, ip=%s, rtt=%s", host, hostIp, String.valueOf(rtt)));

            // Only RTTs strictly between 0 and 300 ms qualify; on a tie the earlier candidate wins
            // because of the strict <.
            if (rtt > 0 && rtt < 300 && rtt < optRtt) {
                optIp = hostIp;
                optRtt = rtt;
            }

            if (TextUtils.equals(hostIp, cachedIp)) {
                // A ping result of -1 on the cached IP removes it. The map is re-read and the IP
                // compared so that an entry written meanwhile for a different IP is not dropped.
                if (rtt == -1) {
                    IpEntry latestEntry = memIpMap.get(host);  // 重新获取the latest value
                    if (latestEntry != null && latestEntry.ip.equals(cachedIp)) {
                        memIpMap.remove(host);
                        IKLog.i(TAG, String.format(Locale.US, "remove unusable ip=%s from host=%s", cachedIp, host));
                    }
                }
                cachedRtt = rtt;
            }
        }

        // Example: cached RTT 80 and best 40 with threshold 2 gives 80 - 40 = 38 > 2, so it
        // switches. If the cached IP was absent from the list or there was no cache, cachedRtt
        // stays -1 and any qualifying IP is stored. Without a qualifying IP the cache is left as
        // is.
        if (!TextUtils.isEmpty(optIp) && (cachedRtt == -1 || cachedRtt - optRtt > switchThreshold)) {
            memIpMap.put(host, new IpEntry(optIp, optRtt));
            IKLog.i(TAG, String.format(Locale.US, "host=%s, lastIp2Rtt=%s, optimizeIp=%s", host, String.valueOf(cachedRtt), optIp));
        }
    }

    /**
     * 缓存IPv4
     */
    private void cacheIpv4(@NonNull DnsNameIpsInfo item) {
        final String hostname = item.hostname;
        // IPv4
        if (item.ip != null && !item.ip.isEmpty()) {
            pingAndSelect(hostname, item.ip, ipv4Map);
        }
    }

    /**
     * 缓存IPv6
     */
    private void cacheIpv6(@NonNull DnsNameIpsInfo item) {
        final String hostname = item.hostname;
        List<String> ipv6 = item.ipv6;
        // IPv6
        if (ipv6 != null && !ipv6.isEmpty()) {
            pingAndSelect(hostname, ipv6, ipv6Map);
        }
    }

    /**
     * 是否已优化的IP
     */
    public boolean isOptimizedIp(@Nullable String host, @Nullable String ip) {
        // True if the IP matches the cached entry of either family for that host.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(ip)) {
            return false;
        }

        IpEntry entry = ipv4Map.get(host);
        if (entry != null && ip.equals(entry.ip)) {
            return true;
        }

        // 如果IPv4未找到，测尝试IPv6
        entry = ipv6Map.get(host);
        if (entry != null && ip.equals(entry.ip)) {
            return true;
        }

        return false;
    }

    /**
     * 删除优化的IP
     */
    public void removeIp(String host, String ip) {
        // Each map entry is removed only if it still holds this IP, so a newer selection for the
        // host survives.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(ip)) {
            return;
        }

        IpEntry entry = ipv4Map.get(host);
        if (entry != null && ip.equals(entry.ip)) {
            ipv4Map.remove(host);
        }

        entry = ipv6Map.get(host);
        if (entry != null && ip.equals(entry.ip)) {
            ipv6Map.remove(host);
        }
    }

    @NonNull
    public Map<String, IpEntry> getIpv4Map() {
        return ipv4Map;
    }

    @Deprecated
    @NonNull
    public Map<String, String> getOptimizedIps() {
        // Builds a new snapshot map from the IPv4 cache only, skipping entries with an empty IP.
        final Map<String, String> iplist = new HashMap<>();
        final Map<String, IpEntry> ipv4Map = getIpv4Map();
        for (String k : ipv4Map.keySet()) {
            IpEntry entry = ipv4Map.get(k);
            if (entry == null || TextUtils.isEmpty(entry.ip)) continue;
            iplist.put(k, entry.ip);
        }
        return iplist;
    }

    @NonNull
    public Map<String, IpEntry> getIpv6Map() {
        return ipv6Map;
    }

}
