package app.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves a host to the IPs DnsOptimizer keeps for it, in IpSelectionAlgorithm's order, while
 * HTTP-DNS is enabled; when it is disabled or keeps no IP for the host, the system resolver answers.
 */
public class OptimizedDns implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (DnsConfigHelper.getInstance().isEnabled()) {
            DnsOptimizer optimizer = DnsOptimizer.getInstance();
            // The switch is read on every lookup, so changing Ipv6FirstSwitch affects the next
            // resolution.
            List<InetAddress> ips = IpSelectionAlgorithm.orderIps(optimizer.getIpv4Map().get(hostname),
                    optimizer.getIpv6Map().get(hostname), Ipv6FirstSwitch.enabled);
            // An empty result falls through to the system resolver instead of being returned.
            if (!ips.isEmpty()) {
                return ips;
            }
        }
        return Dns.SYSTEM.lookup(hostname);
    }
}
