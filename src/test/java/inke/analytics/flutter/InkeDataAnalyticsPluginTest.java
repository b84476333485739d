package inke.analytics.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.HttpStandIn;
import standin.TrackerService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InkeDataAnalyticsPluginTest {

    private HttpStandIn server;
    private TrackerService service;
    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        server = new HttpStandIn();
        service = new TrackerService(server);
        dart = new FlutterEngine(RuntimeEnvironment.getApplication()).getDartExecutor();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void channelInitsThenTracks() throws Exception {
        // init without uploadUrl answers with the error code; with it, the answer is true.
        assertEquals("error", dart.callMethod("inke_data_analytics", "init", Map.of()).errorCode());
        assertEquals(true, dart.callMethod("inke_data_analytics", "init", Map.of("uploadUrl", service.uploadUrl())).result());

        // Keys other than the known ones, here page, end up in einfo, and this event is recorded
        // with priority 3.
        Map<String, Object> event = new HashMap<>(Map.of("eid", "open", "etype", "visit", "isRealTime", true, "page", "home"));
        assertEquals(true, dart.callMethod("inke_data_analytics", "track", event).result());
        Map<String, Object> with = Map.of("eid", "pay", "etype", "click", "einfo", Map.of("sum", "5"),
                "isRealTime", true, "priority", 1, "needPath", false);
        assertEquals(true, dart.callMethod("inke_data_analytics", "trackWith", with).result());
        // trackWith rejects a missing eid with this exact message; the final list of exactly two
        // records shows nothing was tracked for it.
        assertEquals("eid==null, 该参数必须非空",
                dart.callMethod("inke_data_analytics", "trackWith", Map.of("etype", "click")).errorMessage());

        long end = System.currentTimeMillis() + 10_000;
        while (service.records().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Sorting on the leading priority puts the trackWith event (priority 1) before the track
        // event (priority 3).
        List<String> got = service.records().stream()
                .map(r -> r.priority + ":" + r.data.get("md_etype").getAsString() + ":" + r.data.get("md_einfo"))
                .sorted().collect(Collectors.toList());
        // "track" crosses the keys: etype names the event type.
        assertEquals(List.of("1:click:{\"sum\":\"5\"}", "3:visit:{\"page\":\"home\"}"), got);
        // The upload request carries a cv query parameter.
        assertTrue(server.requests().get(0).getPath().contains("cv="));
    }
}
