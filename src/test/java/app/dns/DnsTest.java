package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.network.quality.NetworkQualityEventListener;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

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

    private final DnsOptimizer optimizer = DnsOptimizer.getInstance();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .eventListenerFactory(NetworkQualityEventListener.FACTORY).build();

    @Test
    public void configFetchedEachIpPingedAndTheBestKeptPerHost() throws Exception {
        try (HttpStandIn server = new HttpStandIn()) {
            new DnsService(server).host("api.example.test", List.of("127.0.0.2", "127.0.0.1"), List.of("::1"));
            Map<String, Integer> pings = new ConcurrentHashMap<>();
            CountDownLatch done = new CountDownLatch(1);
            optimizer.setListener(new OptimizeListener() {
                @Override
                public void onPing(String host, String ip, int rtt) {
                    pings.put(ip, rtt);
                }

                @Override
                public void onOptimizeDone() {
                    done.countDown();
                }
            });
            DnsConfigHelper helper = DnsConfigHelper.getInstance();
            helper.init(RuntimeEnvironment.getApplication(), client, () -> server.url(DnsService.PATH));
            helper.setEnabled(true);

            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertTrue(server.requests().get(0).getRequestUrl().querySize() > 0);
            assertEquals(3, pings.size());
            IpEntry v4 = optimizer.getIpv4Map().get("api.example.test");
            int best = Math.min(pings.get("127.0.0.1"), pings.get("127.0.0.2"));
            assertTrue(best > 0 && best < 300);
            assertEquals(best, v4.rtt);
            assertEquals(best, (int) pings.get(v4.ip));
            assertEquals("::1", optimizer.getIpv6Map().get("api.example.test").ip);
            assertTrue(NetworkQualityEventListener.dnsOptimizeChecker.matches("api.example.test", v4.ip));
        }
    }

    @Test
    public void orderIpsPutsIpv6FirstWithinTheLeeway() throws Exception {
        InetAddress v4 = InetAddress.getByName("127.0.0.1");
        InetAddress v6 = InetAddress.getByName("::1");
        assertEquals(List.of(v6, v4), IpSelectionAlgorithm.orderIps(new IpEntry("127.0.0.1", 100), new IpEntry("::1", 125), true));
        assertEquals(List.of(v4, v6), IpSelectionAlgorithm.orderIps(new IpEntry("127.0.0.1", 100), new IpEntry("::1", 126), true));
        // 20 % of 200 ms beats the 25 ms leeway
        assertEquals(List.of(v6, v4), IpSelectionAlgorithm.orderIps(new IpEntry("127.0.0.1", 200), new IpEntry("::1", 240), true));
        // without the preference IPv6 must be strictly faster
        assertEquals(List.of(v4, v6), IpSelectionAlgorithm.orderIps(new IpEntry("127.0.0.1", 100), new IpEntry("::1", 100), false));
        assertEquals(List.of(v6), IpSelectionAlgorithm.orderIps(null, new IpEntry("::1", 100), false));
    }

    @Test
    public void failingOptimisedIpIsDropped() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        Request request = new Request.Builder().url("http://127.0.0.1:" + port + "/").build();
        DnsStrategyHelper.getInstance().setStrategy(DnsStrategyHelper.STRATEGY_OPTIMIZED);

        // the host's optimised IP is another one: it stays
        optimizer.getIpv4Map().put("127.0.0.1", new IpEntry("127.0.0.3", 5));
        assertConnectRefused(request);
        assertTrue(optimizer.isOptimizedIp("127.0.0.1", "127.0.0.3"));

        optimizer.getIpv4Map().put("127.0.0.1", new IpEntry("127.0.0.1", 5));
        assertConnectRefused(request);
        assertFalse(optimizer.isOptimizedIp("127.0.0.1", "127.0.0.1"));
    }

    private void assertConnectRefused(Request request) throws Exception {
        try {
            client.newCall(request).execute();
            throw new AssertionError("connected");
        } catch (ConnectException expected) {
        }
    }
}
