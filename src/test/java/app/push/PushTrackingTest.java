package app.push;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import app.push.report.PassThroughHandler;
import app.push3.PushLoader;
import com.google.gson.JsonObject;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.TrackersTest;
import inke.analytics.flutter.UploadTrackerConfig;
import java.util.Map;
import java.util.stream.Collectors;
import notify.NotificationHandler;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import standin.HttpStandIn;
import standin.TrackerService;

/** Push arrive and click tracking, as the tracking collector receives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TrackersTest.DataVolume.class)
public class PushTrackingTest {
    private HttpStandIn server;

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void passedThroughPushIsTrackedAsArrivedAndTappedNotificationAsClicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new HttpStandIn();
        TrackerService service = new TrackerService(server);
        Trackers.getInstance().init(app, new UploadTrackerConfig(service.uploadUrl()));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();

        PassThroughHandler.dispatch(app, PushLoader.FAILURE_TYPE, "{\"taskid\":\"k1\",\"timestamp\":\"123\"}");
        NotificationHandler.dispatch(app, PushLoader.FAILURE_TYPE, "{\"taskid\":\"k2\",\"agg_type\":\"a\"}");
        activity.stop(); // going to the background sends what was tracked
        for (int i = 0; i < 250 && service.records().size() < 2; i++) {
            Thread.sleep(20);
        }

        Map<String, JsonObject> events = service.records().stream().collect(Collectors.toMap(
                r -> r.data.getAsJsonObject("md_einfo").get("is_notify").getAsInt() == 1 ? "click" : "arrive",
                r -> r.data.getAsJsonObject("md_einfo")));
        assertEquals("k1", events.get("arrive").get("task_id").getAsString());
        assertEquals("123", events.get("arrive").get("msg_timestamp").getAsString());
        assertEquals("k2", events.get("click").get("task_id").getAsString());
        assertEquals("a", events.get("click").get("agg_type").getAsString());
    }
}
