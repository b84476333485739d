package app.dns;

import java.net.InetAddress;

/**
 * Pings an address (ICMP echo where the process may, else a TCP echo probe, as
 * InetAddress.isReachable does). Blocking.
 */
public class PingUtil {

    public static final int TIMEOUT_MS = 1000;

    /**
     * @return the round trip in whole ms (at least 1), or -1 when the address does not answer
     */
    public static int ping(String ip) {
        try {
            // start is taken after this call, so time spent resolving a hostname is not counted in
            // the round trip.
            InetAddress address = InetAddress.getByName(ip);
            long start = System.nanoTime();
            if (!address.isReachable(TIMEOUT_MS)) return -1;
            // ceil rounds up and max keeps at least 1, so a 0.3 ms reply reports 1 and a 1.2 ms
            // reply reports 2.
            return (int) Math.max(1, Math.ceil((System.nanoTime() - start) / 1e6));
        } catch (Exception e) {
            return -1;
        }
    }
}
