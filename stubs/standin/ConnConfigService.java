// Stand-in for the long-connection config service (service-info key CONNECT_CONFIG_REFRESH), which
// cannot be had here: a route on an HttpStandIn. GET PATH answers the connection config: timeouts,
// heartbeat interval, link session and the "host:port" entries of the servers added.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A request without the client's common parameters (no query at all) is refused with 400. Entries
 * added with {@link #server} must name a loopback host; {@link #rawEntry} adds one as given.
 */
public class ConnConfigService {

    public static final String PATH = "/api/v2/conn/config";

    private final List<String> singleIps = new ArrayList<>();

    public ConnConfigService(HttpStandIn server) {
        server.route("GET", PATH, this::answer);
    }

    public synchronized ConnConfigService server(String host, int port) {
        if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
            throw new IllegalArgumentException("not a loopback host: " + host);
        }
        singleIps.add(host + ":" + port);
        return this;
    }

    public synchronized ConnConfigService rawEntry(String entry) {
        singleIps.add(entry);
        return this;
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        if (request.getRequestUrl().querySize() == 0) {
            return new MockResponse().setResponseCode(400).setBody("missing common parameters");
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("dm_error", 0);
        config.put("error_msg", "");
        config.put("uaconnect_timeout", 5);
        config.put("heartbeat_interval", 30);
        config.put("handshake_timeout", 10);
        config.put("ua_login_timeout", 10);
        config.put("subscribe_timeout", 10);
        config.put("sa_backup_connect_timeout", 5);
        config.put("sa_backup_readtimeout", 5);
        config.put("single_ips", new ArrayList<>(singleIps));
        config.put("link_session", 1);
        config.put("single_backup_uri", new ArrayList<>());
        return HttpStandIn.json(config);
    }
}
