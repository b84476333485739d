/*
 * Checks what the tracking collector and the upload server receive when pushes are handled. The
 * collector is created once for the class and the tracker is re-initialised against it before each
 * test. A pass-through push should be tracked as arrived and a dispatched notification as clicked,
 * both sent when the app goes to the background. A diagnosis push, after the logger, the atom
 * identity and the log uploader are set up over the Flutter channels, should upload the named
 * directory's files and track the outcome.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;

import app.push.report.PassThroughHandler;
import app.push3.PushLoader;
import com.google.gson.JsonObject;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.logger.config.IKLogConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.TrackersTest;
import inke.analytics.flutter.UploadTrackerConfig;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import notify.NotificationHandler;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import standin.HttpStandIn;
import standin.LogFetchService;
import standin.TrackerService;
import standin.UploadService;

/** Push tracking and the diagnosis push, as the tracking collector and the upload server see them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TrackersTest.DataVolume.class)
public class PushTrackingTest {
    // The tracker takes its config once per process: one collector for the class.
    private static HttpStandIn server;
    private static TrackerService service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Created on the first test only, so every test's tracker init points at the same upload
        // URL.
        if (server == null) {
            server = new HttpStandIn();
            service = new TrackerService(server);
        }
        Trackers.getInstance().init(app, new UploadTrackerConfig(service.uploadUrl()));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.close();
    }

    /**
     * Polls up to 500 × 20 ms = 10 s, running the main looper each round, until at least count
     * records exist, then returns each record's md_einfo object. With count 0 it returns a single
     * snapshot at once.
     */
    private static List<JsonObject> records(int count) throws InterruptedException {
        for (int i = 0; i < 500 && service.records().size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return service.records().stream().map(r -> r.data.getAsJsonObject("md_einfo")).collect(Collectors.toList());
    }

    @Test
    public void passedThroughPushIsTrackedAsArrivedAndTappedNotificationAsClicked() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        // Clears earlier tests' records so only this test's events are counted.
        service.records().clear();

        PassThroughHandler.dispatch(app, PushLoader.INKE_CHANNEL_TYPE, "{\"taskid\":\"k1\",\"timestamp\":\"123\"}");
        NotificationHandler.dispatch(app, PushLoader.INKE_CHANNEL_TYPE, "{\"taskid\":\"k2\",\"agg_type\":\"a\"}");
        activity.stop(); // going to the background sends what was tracked

        // Sorts the two events by is_notify, 1 for click and anything else for arrive. toMap
        // throws on a repeated key, so two events of one kind fail the test here.
        Map<String, JsonObject> events = records(2).stream().collect(Collectors.toMap(
                info -> info.get("is_notify").getAsInt() == 1 ? "click" : "arrive", info -> info));
        assertEquals("k1", events.get("arrive").get("task_id").getAsString());
        assertEquals("123", events.get("arrive").get("msg_timestamp").getAsString());
        assertEquals("k2", events.get("click").get("task_id").getAsString());
        assertEquals("a", events.get("click").get("agg_type").getAsString());
    }

    @Test
    public void diagnosisPushAfterConnectUploadsTheNamedLogsAndTracksTheResult() throws Exception {
        UploadService upload = new UploadService(server);
        LogFetchService fetch = new LogFetchService(server, upload);
        IKLog.init(app, new IKLogConfig(), null);
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        dart.callMethod("inke_atom", "init", null);
        dart.callMethod("inke_atom", "setUidSid", Map.of("uid", "42", "sid", "s1"));
        assertEquals(true, dart.callMethod("inke_log_uploader", "init", Map.of("bizName", "FUNSHOP", "tokenUrl", upload.tokenUrl(),
                "queryStatusUrl", fetch.statusUrl(), "updateResultUrl", fetch.resultUrl())).result());
        assertEquals("success", dart.callMethod("inke_push_with_uploader", "connect", null).result());
        File dir = new File(app.getFilesDir(), "diag");
        dir.mkdirs();
        // Places a file in the directory that the diagnosis push will name as the path to upload.
        Files.write(new File(dir, "d.txt").toPath(), "diagnosed".getBytes(StandardCharsets.UTF_8));
        service.records().clear();

        PassThroughHandler.dispatch(app, PushLoader.INKE_CHANNEL_TYPE, new JSONObject().put("taskid", "d1").put("type", "diagnosis")
                .put("client_config", new JSONObject().put("category", new JSONObject().put("path", dir.getPath()).put("action", "upload")).toString())
                .toString());

        JsonObject tracked = null;
        // Polls up to 500 rounds for the tracked record that carries a result.
        for (int i = 0; i < 500 && tracked == null; i++) {
            tracked = records(0).stream().filter(info -> info.has("result")).findFirst().orElse(null);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        JSONObject result = new JSONObject(tracked.get("result").getAsString());
        assertEquals("0", result.getString("status"));
        assertEquals("d1", result.getString("taskid"));
        // Status "0" is the expected outcome, and content names a file the upload service actually
        // received.
        assertNotNull(upload.file(result.getString("content")));
    }
}
