/*
 * Builds the ordered address list for a host from its cached optimized IPv4 and IPv6 entries,
 * using ping RTTs and two settings taken from the DNS config. orderIps returns up to two
 * addresses. With ipv6First, IPv6 goes first if its RTT is within an absolute or relative leeway
 * of IPv4; otherwise only a strictly faster IPv6 goes first. addAddress converts literal IP
 * strings to InetAddress and logs and drops conversion failures.
 */
package app.dns;

import android.text.TextUtils;

import com.quavatro.ingkee.logger.IKLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IpSelectionAlgorithm {

    public static final String TAG = "IpSelectionAlgorithm";


    /**
     * Absolute leeway: IPv6 may be up to 25 ms slower than IPv4 and still go first.
     */
    public static final long DEFAULT_IPV6_LEEWAY_MS = 25;
    public static void setIpv6LeewayMs(long ipv6LeewayMs) {
        if (IpSelectionAlgorithm.ipv6LeewayMs != ipv6LeewayMs) {
            IpSelectionAlgorithm.ipv6LeewayMs = ipv6LeewayMs;
            IKLog.i(TAG, String.format("setIpv6AcceptableLeeway = %s ms", ipv6LeewayMs));
        }
    }
    public static long ipv6LeewayMs = DEFAULT_IPV6_LEEWAY_MS;


    /**
     * Relative leeway: IPv6 may be up to 20% slower than IPv4 and still go first.
     */
    public static final double DEFAULT_IPV6_LEEWAY_PERCENT = 0.20;
    public static void setIpv6LeewayPercent(double ipv6LeewayPercent) {
        if (IpSelectionAlgorithm.ipv6LeewayPercent != ipv6LeewayPercent) {
            IpSelectionAlgorithm.ipv6LeewayPercent = ipv6LeewayPercent;
            IKLog.i(TAG, String.format("setIpv6AcceptableLeewayPercent = %s", ipv6LeewayPercent));
        }
    }
    public static double ipv6LeewayPercent = DEFAULT_IPV6_LEEWAY_PERCENT;


    @NonNull
    public static List<InetAddress> orderIps(@Nullable IpEntry ipv4Entry, @Nullable IpEntry ipv6Entry, boolean ipv6First) {
        List<InetAddress> orderedIps = new ArrayList<>();
        // Both null gives an empty list, so callers must handle having no address.
        if (ipv4Entry == null && ipv6Entry == null) {
            return orderedIps;
        }

        if (ipv4Entry == null) {
            addAddress(/** ip = */ipv6Entry.ip, /** list = */orderedIps);
            return orderedIps;
        }

        if (ipv6Entry == null) {
            addAddress(ipv4Entry.ip, orderedIps);
            return orderedIps;
        }

        // Order by ping rtt
        if (ipv6First) {
            // Example: IPv4 100 ms and IPv6 120 ms gives 120 <= 125, so IPv6 goes first. IPv4 200
            // ms and IPv6 235 ms fails the ms test (235 > 225) but passes the percent test (235 <=
            // 240), so IPv6 still goes first.
            if (isWithinLeeway(ipv6Entry.rtt, ipv4Entry.rtt)) {
                // If ipv6 rtt within leeway, then place ahead of ipv4
                // 1st ipv6, 2nd ipv4
                addAddress(ipv6Entry.ip, orderedIps);
                addAddress(ipv4Entry.ip, orderedIps);
            } else {
                // Place ipv4 ahead of ipv6;
                // 1st ipv4, 2nd ipv6
                addAddress(ipv4Entry.ip, orderedIps);
                addAddress(ipv6Entry.ip, orderedIps);
            }
        } else {
            // Equal RTTs put IPv4 first because the comparison is strict.
            if (isFaster(ipv6Entry.rtt, ipv4Entry.rtt)) {
                // Place ipv6 ahead of ipv4;
                // 1st ipv6, 2nd ipv4
                addAddress(ipv6Entry.ip, orderedIps);
                addAddress(ipv4Entry.ip, orderedIps);
            } else {
                // Place ipv4 ahead of ipv6;
                // 1st ipv4, 2nd ipv6
                addAddress(ipv4Entry.ip, orderedIps);
                addAddress(ipv6Entry.ip, orderedIps);
            }
        }

        return orderedIps;
    }

    public static void addAddress(String ip, /** save InetAddress*/List<InetAddress> list) {
        if (TextUtils.isEmpty(ip)) return;
        try {
            // A literal IP string is parsed without a lookup; a hostname here would start a DNS
            // lookup.
            InetAddress address = InetAddress.getByName(ip);
            if (address != null) {
                list.add(address);
            }
        } catch (UnknownHostException e) {
            IKLog.e(TAG, ip + " convert to InetAddress UnknownHostException");
        } catch (SecurityException e) {
            IKLog.e(TAG, ip + " convert to InetAddress SecurityException");
        }
    }

    /**
     * whether ip6 rtt is in the range of leeway
     */
    public static boolean isWithinLeeway(long ipv6Rtt, long ipv4Rtt) {
        // Either condition suffices, so the larger of the two allowances applies.
        return ipv6Rtt <= ipv4Rtt + ipv6LeewayMs || ipv6Rtt <= ipv4Rtt * (1 + ipv6LeewayPercent);
    }

    /**
     * which ip is faster
     */
    public static boolean isFaster(long rtt, long comparativeRtt) {
        return rtt < comparativeRtt;
    }

}
