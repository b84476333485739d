/*
 * Tests the HTTP-DNS path against a local HTTP server. DnsConfigHelper fetches a host list, and
 * DnsOptimizer pings each IP and keeps the lowest round trip per host and address family. Requests
 * made through IKNetworkManager then connect to the kept IP. Further tests cover a config with a
 * null leeway still scheduling a refresh, the IPv4/IPv6 ordering in IpSelectionAlgorithm, and an
 * optimised IP being dropped after a failed request. get turns the callback API into a blocking
 * call that returns either the body or the failure code.
 */
package app.dns;

import static com.ralmevia.funshop.StartExample.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.network.quality.NetworkQualityEventListener;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseRequest;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DnsService;
import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DnsTest {

    /**
     * Shared singleton; the tests read and write its IPv4 and IPv6 maps directly.
     */
    private final DnsOptimizer optimizer = DnsOptimizer.getInstance();
    /**
     * A plain client reporting to NetworkQualityEventListener.FACTORY, for requests that bypass
     * IKNetworkManager.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .eventListenerFactory(NetworkQualityEventListener.FACTORY).build();

    @Test
    public void configFetchedEachIpPingedTheBestKeptAndRequestsSentToIt() throws Exception {
        try (HttpStandIn server = new HttpStandIn()) {
            // Answers with the Host header, which shows which name a request was made for whatever
            // address it reached.
            server.route("GET", "/hello", request -> new MockResponse().setBody(request.getHeader("Host")));
            // api.example.test has two IPv4 addresses and one IPv6, hence three expected pings;
            // api.bar.test has a single IPv4.
            new DnsService(server).host("api.example.test", List.of("127.0.0.2", "127.0.0.1"), List.of("::1"))
                    .host("api.bar.test", List.of("127.0.0.1"), List.of());
            Map<String, Integer> pings = new ConcurrentHashMap<>();
            Semaphore done = new Semaphore(0);
            optimizer.setListener(new OptimizeListener() {
                @Override
                public void onPing(String host, String ip, int rtt) {
                    // Only the pings for api.example.test are kept, so the count below does not
                    // include api.bar.test.
                    if (host.equals("api.example.test")) pings.put(ip, rtt);
                }

                @Override
                public void onOptimizeDone() {
                    done.release();
                }
            });
            IKNetworkManager.getInstance().init(RuntimeEnvironment.getApplication());
            DnsConfigHelper helper = DnsConfigHelper.getInstance();
            helper.init(RuntimeEnvironment.getApplication(), IKNetworkManager.getInstance().getClient(),
                    () -> server.url(DnsService.PATH));
            helper.setEnabled(true);

            // Waits up to 20 s for the first optimisation round to finish.
            assertTrue(done.tryAcquire(20, TimeUnit.SECONDS));
            // The config request carries query parameters.
            assertTrue(server.requests().get(0).getRequestUrl().querySize() > 0);
            assertEquals(3, pings.size());
            IpEntry v4 = optimizer.getIpv4Map().get("api.example.test");
            // Both IPv4 pings must have reported; the kept entry's rtt and ip must match the lower
            // of the two.
            int best = Math.min(pings.get("127.0.0.1"), pings.get("127.0.0.2"));
            assertTrue(best > 0 && best < 300);
            assertEquals(best, v4.rtt);
            assertEquals(best, (int) pings.get(v4.ip));
            assertEquals("::1", optimizer.getIpv6Map().get("api.example.test").ip);
            // The event listener's checker recognises the kept IP as the optimised one for this
            // host.
            assertTrue(NetworkQualityEventListener.dnsOptimizeChecker.matches("api.example.test", v4.ip));

            int port = HttpUrl.get(server.url("/")).port();
            assertEquals("api.bar.test:" + port, get("http://api.bar.test:" + port + "/hello"));
            // a host without an entry, and any host while HTTP-DNS is off, go to the system resolver
            assertEquals("localhost:" + port, get("http://localhost:" + port + "/hello"));
            helper.setEnabled(false);
            // Evicting pooled connections forces the next request to resolve again instead of
            // reusing a socket opened to the optimised IP.
            IKNetworkManager.getInstance().getClient().connectionPool().evictAll();
            // With HTTP-DNS off, the system resolver is asked for api.bar.test and get returns the
            // failure code.
            assertEquals(IKNetworkManager.HTTP_EXCEPTION, get("http://api.bar.test:" + port + "/hello"));
            helper.setEnabled(true);
            // Re-enabling starts another optimisation round, which releases the semaphore again.
            assertTrue(done.tryAcquire(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aConfigWithANullLeewayPercentStillSchedulesTheNextRefresh() throws Exception {
        try (HttpStandIn server = new HttpStandIn()) {
            // Refresh timeout 45 and an empty host list, with the IPv6 leeway percent given as
            // JSON null.
            server.route("GET", DnsService.PATH, request -> new MockResponse().setBody("{\"httpdns_switch\":true,"
                    + "\"httpdns_refresh_timeout\":45,\"httpdns_ipv6_leeway_percent\":null,\"httpdns_hostnames\":[]}"));
            DnsConfigHelper helper = DnsConfigHelper.getInstance();
            helper.init(RuntimeEnvironment.getApplication(), client, () -> server.url(DnsService.PATH));
            helper.setEnabled(true);

            // The assertion after until checks that the refresh message is still queued.
            until(() -> DnsConfigHelper.getHandler().hasMessages(DnsConfigHelper.MSG_REFRESH));
            assertTrue(DnsConfigHelper.getHandler().hasMessages(DnsConfigHelper.MSG_REFRESH));
        }
    }

    @Test
    public void orderIpsPutsIpv6FirstWithinTheLeeway() throws Exception {
        InetAddress v4 = InetAddress.getByName("127.0.0.1");
        InetAddress v6 = InetAddress.getByName("::1");
        // IPv6 at 125 ms against IPv4 at 100 ms is inside the 25 ms leeway and goes first; at 126
        // ms it falls outside.
        assertEquals(List.of(v6, v4), IpSelectionAlgorithm.orderIps(new IpEntry("127.0.0.1", 100), new IpEntry("::1", 125), true));
        assertEquals(List.of(v4, v6), IpSelectionAlgorithm.orderIps(new IpEntry("127.0.0.1", 100), new IpEntry("::1", 126), true));
        // 20 % of 200 ms beats the 25 ms leeway
        assertEquals(List.of(v6, v4), IpSelectionAlgorithm.orderIps(new IpEntry("127.0.0.1", 200), new IpEntry("::1", 240), true));
        // without the preference IPv6 must be strictly faster
        assertEquals(List.of(v4, v6), IpSelectionAlgorithm.orderIps(new IpEntry("127.0.0.1", 100), new IpEntry("::1", 100), false));
        // With no IPv4 entry, the list holds only the IPv6 address.
        assertEquals(List.of(v6), IpSelectionAlgorithm.orderIps(null, new IpEntry("::1", 100), false));
    }

    @Test
    public void failingOptimisedIpIsDroppedAndTheNextRequestResolvesAgain() throws Exception {
        int port;
        // Binding and then closing a socket yields a local port that refuses connections.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        // The optimised strategy makes requests use the entries in the optimiser's maps.
        DnsStrategyHelper.getInstance().setStrategy(DnsStrategyHelper.STRATEGY_OPTIMIZED);

        // the host's optimised IP is another one: it stays
        optimizer.getIpv4Map().put("127.0.0.1", new IpEntry("127.0.0.3", 5));
        try {
            // The connect to the closed port throws ConnectException out of execute.
            client.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/").build()).execute();
            throw new AssertionError("connected");
        } catch (ConnectException expected) {
        }
        assertTrue(optimizer.isOptimizedIp("127.0.0.1", "127.0.0.3"));

        try (HttpStandIn server = new HttpStandIn()) {
            server.route("GET", "/hello", request -> new MockResponse().setBody("hello"));
            String url = "http://localhost:" + HttpUrl.get(server.url("/")).port() + "/hello";
            optimizer.getIpv4Map().put("localhost", new IpEntry("127.0.0.2", 5));
            assertEquals(IKNetworkManager.HTTP_EXCEPTION, get(url));
            // That failure removed the entry, so the second request resolves localhost normally
            // and reaches the server.
            assertFalse(optimizer.isOptimizedIp("localhost", "127.0.0.2"));
            assertEquals("hello", get(url));
        }
    }

    /** A GET through IKNetworkManager: the body, or the failure code. */
    private Object get(String url) throws InterruptedException {
        // Receives either the body or the Integer failure code; poll returns null if neither
        // arrives within 20 s.
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        BaseRequest request = new BaseRequest();
        request.reqUrl = url;
        // With needParse false, the body passed to onSuccess is the plain response text the tests
        // compare.
        request.needParse = false;
        IKNetworkManager.getInstance().getAsyncHttp(request, null, new IKNetworkManager.NetworkCallback<Object>() {
            @Override
            public void onSuccess(Object body) {
                result.add(body);
            }

            @Override
            public void onFailure(int code) {
                result.add(code);
            }
        });
        return result.poll(20, TimeUnit.SECONDS);
    }
}
