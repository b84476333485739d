// Stand-in for the HTTP-DNS config service behind DnsConfigHelper's UrlProvider, which cannot be had
// here: a route on an HttpStandIn. GET PATH answers the DNS config (switch, refresh interval, buffer,
// IPv6 settings and the candidate IPs of each host added). Only loopback IPs are taken, so an answer
// never sends the client off this machine.
package standin;

import com.google.common.net.InetAddresses;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A request without the client's common parameters (no query at all) is refused with 400.
 * A request naming hosts in "hostname" parameters gets only those hosts; otherwise it gets all.
 */
public class DnsService {

    public static final String PATH = "/api/httpdns/config";

    private final Map<String, Map<String, Object>> hosts = new LinkedHashMap<>();

    public DnsService(HttpStandIn server) {
        server.route("GET", PATH, this::answer);
    }

    /** Adds or replaces a host's candidate IPs; each must be a loopback IP literal. */
    public synchronized DnsService host(String hostname, List<String> ipv4, List<String> ipv6) {
        for (List<String> ips : List.of(ipv4, ipv6)) {
            for (String ip : ips) {
                if (!InetAddresses.forString(ip).isLoopbackAddress()) {
                    throw new IllegalArgumentException("not a loopback address: " + ip);
                }
            }
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("hostname", hostname);
        entry.put("ip", ipv4);
        entry.put("ipv6", ipv6);
        hosts.put(hostname, entry);
        return this;
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        if (request.getRequestUrl().querySize() == 0) {
            return new MockResponse().setResponseCode(400).setBody("missing common parameters");
        }
        List<String> wanted = request.getRequestUrl().queryParameterValues("hostname");
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> host : hosts.entrySet()) {
            if (wanted.isEmpty() || wanted.contains(host.getKey())) list.add(host.getValue());
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("httpdns_switch", true);
        config.put("httpdns_refresh_timeout", 30);
        config.put("httpdns_buffer", 2);
        config.put("httpdns_ipv6_first", true);
        config.put("httpdns_ipv6_leeway", "25");
        config.put("httpdns_ipv6_leeway_percent", "0.2");
        config.put("httpdns_hostnames", list);
        return HttpStandIn.json(config);
    }
}
