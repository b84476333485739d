/*
 * Drives the two analytics method channels through a FlutterEngine hosted by Robolectric, and
 * checks that the auto-track side sets itself up only once. The tracker channel gets an upload URL
 * from TrackerService first. The auto-track channel's init is then called three times: with no
 * appId, with a first appId plus config URL, and with a second appId. The later state must still
 * reflect the first successful call. A polling loop waits for the track set, which arrives
 * asynchronously from the config fetch, and the requests the server recorded confirm that fetch.
 */
package analytics.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quavatro.ingkee.autotrack.AutoTrackManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AutoTrackService;
import standin.HttpStandIn;
import standin.TrackerService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsPluginTest {

    /**
     * Assigned inside the test and closed in tearDown after it.
     */
    private HttpStandIn server;

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void initOnceFetchesTheConfigAndGivesThePrefix() throws Exception {
        server = new HttpStandIn();
        TrackerService tracker = new TrackerService(server);
        AutoTrackService config = new AutoTrackService(server, "Main.*");
        DartExecutor dart = new FlutterEngine(RuntimeEnvironment.getApplication()).getDartExecutor();
        dart.callMethod("inke_data_analytics", "init", Map.of("uploadUrl", tracker.uploadUrl()));

        // Before the auto-track init has run, getPrefix answers with an empty string.
        assertEquals("", dart.callMethod("inke_aop_data_analytics", "getPrefix", null).result());
        assertEquals("appId can not be null!", dart.callMethod("inke_aop_data_analytics", "init", Map.of()).errorMessage());
        assertEquals(true, dart.callMethod("inke_aop_data_analytics", "init",
                Map.of("appId", "app1", "configUrl", config.configUrl())).result());
        // A second init with another appId still answers true, but the appid check below shows it
        // does not replace the first configuration.
        assertEquals(true, dart.callMethod("inke_aop_data_analytics", "init", Map.of("appId", "app2")).result());

        assertEquals("funshop", dart.callMethod("inke_aop_data_analytics", "getPrefix", null).result());
        assertEquals("app1", AutoTrackManager.getInstance().getAutoTrackConfig().appid);
        // Polls every 20 ms for up to 8 s, because mAutoTracks is filled only once the config
        // response has been handled; the assertion after the loop then fails instead of hanging if
        // it never comes.
        long end = System.currentTimeMillis() + 8000;
        while (AutoTrackManager.getInstance().mAutoTracks == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(java.util.Set.of("Main.*"), AutoTrackManager.getInstance().mAutoTracks);
        // The config request carries a query string, so its path is CONFIG_PATH followed by '?'.
        assertTrue(server.requests().stream().anyMatch(r -> r.getPath().startsWith(AutoTrackService.CONFIG_PATH + "?")));
    }
}
