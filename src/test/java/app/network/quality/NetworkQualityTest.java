package app.network.quality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.solmevan.SolmeVanScorer;

import com.quavatro.iknetevaluator.IkSolmeVanEvaluator;
import com.quavatro.ingkee.network.quality.track.NetworkLogModel;
import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import netmodel.NetQuality;
import netmodel.NetQualitySample;
import netmodel.NetSample;
import netmodel.RttReport;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import recorder.NetworkLogRecorder;
import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkQualityTest {

    /**
     * One instance per process, so anything a test adds stays for the next test unless setUp
     * clears it.
     */
    private final IkSolmeVanEvaluator evaluator = IkSolmeVanEvaluator.getInstance();
    private HttpStandIn server;

    @Before
    public void setUp() throws Exception {
        // With no context, an empty sample list scores as "unknown". scorerLevelsFromSamples sets
        // a context to get "offline", so clearing it here keeps that from carrying into other
        // tests.
        evaluator.mContext = null;
        evaluator.httpRttReports.clear();
        evaluator.tcpRttReports.clear();
        evaluator.allRttReports.clear();
        // Zeroing the record times means no earlier test's timing is carried over into this one's
        // score lookups.
        evaluator.qualityReportRecordTime = evaluator.delayScoreRecordTime = 0;
        evaluator.congestionScoreRecordTime = evaluator.stabilityScoreRecordTime = 0;
        server = new HttpStandIn();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Back-dates a sample so it is ageMs old at time now, and returns the same object so it can be
     * built inline. For example, now = 10000 and ageMs = 3000 give timestamp 7000.
     */
    private static <T extends NetSample> T aged(T sample, long now, long ageMs) {
        sample.timestamp = now - ageMs;
        return sample;
    }

    @Test
    public void callThroughNetworkManagerIsRecordedAndFeedsTheEvaluator() throws Exception {
        // chunked: no Content-Length, so the size comes from the bytes received
        server.route("GET", "/quality", request -> new MockResponse().setChunkedBody("{\"dm_error\":0}", 4));
        // The manager needs the application before getAsyncHttp can be used.
        IKNetworkManager.getInstance().init(RuntimeEnvironment.getApplication());
        BaseRequest req = new BaseRequest();
        req.reqUrl = server.url("/quality");
        req.needParse = false;
        BlockingQueue<Object> body = new LinkedBlockingQueue<>();
        // Both outcomes go into one queue, so a failure shows up as an Integer and fails the
        // equals check instead of waiting out the full poll.
        IKNetworkManager.getInstance().getAsyncHttp(req, new BaseResponse<>(Object.class), new IKNetworkManager.NetworkCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                body.add(result);
            }

            @Override
            public void onFailure(int errocode) {
                body.add(errocode);
            }
        });
        assertEquals("{\"dm_error\":0}", body.poll(10, TimeUnit.SECONDS));

        // The log record is written after the callback, so this polls up to 40 times, 50 ms apart
        // (about 2 s), for an entry whose path is /quality.
        NetworkLogModel log = null;
        for (int i = 0; i < 40 && log == null; i++) {
            for (NetworkLogModel m : NetworkLogRecorder.getInstance().getRecords()) {
                if ("/quality".equals(m.reqPath)) log = m;
            }
            Thread.sleep(50);
        }
        assertNotNull(log);
        assertEquals("200", log.respCode);
        assertEquals("GET", log.reqMethod);
        assertEquals("127.0.0.1", log.ip);
        assertEquals(1, evaluator.getHttpRttReports().size());
        // The body {"dm_error":0} is 14 bytes, sent in 4-byte chunks, so the sample's size is 14 /
        // 1024 ≈ 0.0137 KB.
        assertEquals(14 / 1024.0, evaluator.getHttpRttReports().get(0).sizeKB, 1e-9);
    }

    @Test
    public void timedOutCallLowersTheScore() throws Exception {
        server.route("GET", "/stall", request -> new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // A 200 ms read timeout against a server that never answers forces a
        // SocketTimeoutException, and the listener factory records that failed call as a sample.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(200, TimeUnit.MILLISECONDS)
                .eventListenerFactory(NetworkQualityEventListener.FACTORY).build();
        try {
            client.newCall(new Request.Builder().url(server.url("/stall")).build()).execute();
        } catch (java.net.SocketTimeoutException expected) {
        }
        List<NetQualitySample> samples = evaluator.getHttpRttReports();
        assertEquals(1, samples.size());
        // A timeout is stored as a 10000 ms sample carrying TIMEOUT_ERROR, which scoreHttp rates
        // 5.
        assertEquals(10000.0, samples.get(0).value, 0);
        assertEquals(NetworkQualityEventListener.TIMEOUT_ERROR, samples.get(0).code);
        assertEquals(5, SolmeVanScorer.scoreHttp(samples.get(0)));
    }

    @Test
    public void scorerLevelsFromSamples() {
        long now = System.currentTimeMillis();
        LinkedList<NetSample> good = new LinkedList<>();
        LinkedList<NetSample> fair = new LinkedList<>();
        LinkedList<NetSample> unstable = new LinkedList<>();
        // Ages 3000, 2000 and 1000 ms give three recent samples per list: 100 ms for good and 3000
        // ms for fair.
        for (int age = 3000; age > 0; age -= 1000) {
            good.add(aged(new NetQualitySample(100, 5, 1), now, age));
            fair.add(aged(new NetQualitySample(3000, 5, 1), now, age));
        }
        for (int age = 4000; age > 0; age -= 1000) {
            // Ages 4000, 3000, 2000 and 1000: 4000 and 2000 divide by 2000 and get 1500 ms, the
            // others get 50 ms. The alternating RTTs are what read as unstable.
            unstable.add(aged(new RttReport(age % 2000 == 0 ? 1500 : 50), now, age));
        }
        NetQuality quality = SolmeVanScorer.computeNetworkQuality(now, good);
        assertEquals("good", quality.getStatus());
        assertEquals(100, quality.lossScore);
        assertEquals("fair", SolmeVanScorer.computeNetworkQuality(now, fair).getStatus());
        assertEquals("unstable", SolmeVanScorer.computeNetworkQuality(now, unstable).getStatus());
        assertEquals("unknown", SolmeVanScorer.computeNetworkQuality(now, new LinkedList<>()).getStatus());
        // a context whose network is not validated, and no recent sample: offline
        evaluator.init(RuntimeEnvironment.getApplication());
        // Once a context is set, an empty list reads as offline, but recent samples still decide
        // the status, as the next line shows.
        assertEquals("offline", SolmeVanScorer.computeNetworkQuality(now, new LinkedList<>()).getStatus());
        assertEquals("good", SolmeVanScorer.computeNetworkQuality(now, good).getStatus());
    }

    @Test
    public void evaluatorScoresAndBoundedQueues() {
        // A zero RTT or a zero size is rejected, so neither sample reaches any list.
        evaluator.updateRttReport(new NetQualitySample(0, 5, 1));
        evaluator.updateRttReport(new NetQualitySample(100, 0, 1));
        assertEquals(0, evaluator.getRttReports().size());
        // 170 samples are accepted. Each per-kind list keeps 50, and the combined list keeps 150.
        for (int i = 0; i < 60; i++) evaluator.updateRttReport(new NetQualitySample(100, 5, 1));
        for (int i = 0; i < 110; i++) evaluator.updateRttReport(new RttReport(50));
        assertEquals(50, evaluator.getHttpRttReports().size());
        assertEquals(50, evaluator.getTcpRttReports().size());
        assertEquals(150, evaluator.getRttReports().size());

        NetQuality quality = evaluator.getSolmeVan();
        assertEquals("good", evaluator.getSolmeVanString());
        // within 500 ms the delay and stability scores come from that report
        assertTrue(quality.rttScore > 50);
        // The delay and stability getters return the scores of the report just computed.
        assertEquals(quality.rttScore, evaluator.getNetDelayScore());
        assertEquals(quality.lossScore, evaluator.getNetStabilityScore());
        // Every HTTP sample had a 100 ms RTT, so the congestion score should sit within 1 of
        // scoreRtt(100).
        assertEquals(SolmeVanScorer.scoreRtt(100), evaluator.getLocalCongestionScore(), 1);
    }
}
