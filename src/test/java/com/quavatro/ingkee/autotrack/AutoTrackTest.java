/*
 * Checks automatic tracking end to end: activities built with Robolectric, clicks passed to
 * ASMTracker and direct calls on AutoTrackManager should each produce records that reach a local
 * TrackerService. setUp points Trackers at the service's upload URL. tearDown stops the scheduled
 * sender and resets the fields of Trackers, AutoTrackManager and AppForegroundTracker. Tests tell
 * event kinds apart by a field of the md_einfo bean and wait for them through events, which polls
 * until enough have arrived. A config URL from AutoTrackService makes the manager fetch a
 * whitelist of page patterns.
 */
package com.quavatro.ingkee.autotrack;

import static com.ralmevia.funshop.StartExample.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavatro.ingkee.tracker.Trackers;

import inke.analytics.flutter.UploadTrackerConfig;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lifecycle.AppForegroundTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AutoTrackService;
import standin.HttpStandIn;
import standin.TrackerService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoTrackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AutoTrackManager manager = AutoTrackManager.getInstance();
    private HttpStandIn server;
    private TrackerService service;

    @Before
    public void setUp() throws Exception {
        server = new HttpStandIn();
        service = new TrackerService(server);
        // Only the retry interval is overridden, to 1; everything else comes from
        // UploadTrackerConfig.
        Trackers.getInstance().init(app, new UploadTrackerConfig(service.uploadUrl()) {
            @Override
            public int getRetryInterval() {
                return 1;
            }
        });
    }

    /** Forgets the process state the singletons keep, as a new process would. */
    @After
    public void tearDown() throws Exception {
        Trackers trackers = Trackers.getInstance();
        // Shut down first so no scheduled send from this test runs into the next one.
        trackers.mUnrealTimeSendStrategy.mScheduledExecutorService.shutdownNow();
        trackers.mContext = null;
        trackers.mTrackerConfig = null;
        if (manager.mHeartBeatTimer != null) {
            manager.mHeartBeatTimer.cancel();
        }
        manager.mHeartBeatTimer = null;
        manager.initFlag = false;
        manager.mAutoTracks = null;
        manager.isColdLauncher = true;
        AppForegroundTracker foreground = AppForegroundTracker.getInstance();
        foreground.application = null;
        foreground.listeners.clear();
        foreground.inBackground = true;
        AppForegroundTracker.startedCount = 0;
        server.close();
    }

    /**
     * Tests pass an empty configUrl when they need no whitelist.
     */
    private AutoTrackConfig config(String configUrl) {
        AutoTrackConfig config = new AutoTrackConfig();
        config.appid = "app1";
        config.biz = "shop";
        config.configUrl = configUrl;
        return config;
    }

    /**
     * The event id goes under the blank key TrackerData leaves, so an event is known by a field of
     * its bean: the md_einfo of each that has arrived, after waiting for count of them.
     */
    private List<JsonObject> events(String field, int count) throws InterruptedException {
        until(() -> sent(field).size() >= count);
        return sent(field);
    }

    private List<JsonObject> sent(String field) {
        // Records whose md_einfo lacks field are skipped, so a count covers one event kind.
        return service.records().stream().map(r -> r.data.getAsJsonObject("md_einfo"))
                .filter(info -> info.has(field)).collect(Collectors.toList());
    }

    @Test
    public void initInForegroundSendsStartAndFetchesTheWhitelist() throws Exception {
        // The activity is set up before init, so it is already running when initAutoTrack is
        // called.
        Robolectric.buildActivity(Activity.class).setup();
        AutoTrackService config = new AutoTrackService(server, "android\\.app\\.Activity");
        manager.initAutoTrack(app, config(config.configUrl()));

        JsonObject start = events("first_start", 1).get(0);
        assertEquals("1", start.get("first_start").getAsString());
        // mod 0 marks the cold start; goingToTheBackgroundSendsEnd expects mod 1 on the warm one.
        assertEquals("0", start.get("mod").getAsString());
        // The whitelist arrives after init returns, so the test polls for it.
        until(() -> manager.mAutoTracks != null);
        // The set holds the pattern strings as the service served them.
        assertEquals(java.util.Set.of("android\\.app\\.Activity"), manager.mAutoTracks);
    }

    @Test
    public void heartbeatGoesOutAtInit() throws Exception {
        manager.initAutoTrack(app, config(""));

        // Identified by is64bit, whose value is 1 or 0 as CpuUtils reports.
        JsonObject beat = events("is64bit", 1).get(0);
        assertEquals(CpuUtils64(), beat.get("is64bit").getAsString());
        assertTrue(beat.has("time"));
    }

    private static String CpuUtils64() {
        return com.quavatro.ingkee.autotrack.utils.CpuUtils.is64bitCPU() ? "1" : "0";
    }

    @Test
    public void activityOpeningAndClosingSendsPageInAndLeave() throws Exception {
        manager.initAutoTrack(app, config(""));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();

        JsonObject in = events("last_screen_name", 1).get(0);
        assertEquals("android.app.Activity", in.get("screen_name").getAsString());
        // The first page-in names Launcher as the previous screen.
        assertEquals("Launcher", in.get("last_screen_name").getAsString());
        // The pause sends the leave event for the same page.
        assertEquals("android.app.Activity", events("leave_screen_time", 1).get(0).get("screen_name").getAsString());
    }

    @Test
    public void goingToTheBackgroundSendsEnd() throws Exception {
        manager.initAutoTrack(app, config(""));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();

        // Exactly one end event for the move to the background.
        assertEquals(1, events("end_time", 1).size());
        // Cold start when the first activity started, warm on coming back.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("1", events("first_start", 2).get(1).get("mod").getAsString());
    }

    private Button button(ActivityController<Activity> activity) {
        LinearLayout layout = new LinearLayout(activity.get());
        Button button = new Button(activity.get());
        layout.addView(new Button(activity.get()));
        // The tracked button is the second child, which gives the Button[1] step of its xpath.
        layout.addView(button);
        activity.get().setContentView(layout);
        button.setPressed(true);
        return button;
    }

    @Test
    public void clickThroughTheHookSendsOneClickForADoubleClick() throws Exception {
        manager.initAutoTrack(app, config(""));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Button button = button(activity);

        ASMTracker.trackViewOnClick(button);
        ASMTracker.trackViewOnClick(button);
        // Clicks wait for the batch; going to the background flushes it.
        activity.pause().stop();

        List<JsonObject> clicks = events("xpath", 1);
        // Waits a little longer so that a second click record, if any, would have arrived before
        // the count.
        Thread.sleep(300);
        assertEquals(1, sent("xpath").size());
        // The click carries the button's xpath and the page it was on.
        assertEquals(manager.getXpath(button), clicks.get(0).get("xpath").getAsString());
        assertEquals("android.app.Activity", clicks.get(0).get("screen_name").getAsString());
    }

    @Test
    public void whitelistKeepsPagesAndDropsClicksItDoesNotMatch() throws Exception {
        // The whitelist holds only the page pattern; the page event is kept and the click is
        // dropped.
        manager.initAutoTrack(app, config(new AutoTrackService(server, "android\\.app\\.Activity").configUrl()));
        until(() -> manager.mAutoTracks != null);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        ASMTracker.trackViewOnClick(button(activity));
        activity.pause().stop();

        assertEquals(1, events("last_screen_name", 1).size());
        // Waiting for the end event gives the flushed batch time to arrive before clicks are
        // counted.
        events("end_time", 1);
        assertEquals(0, sent("xpath").size());
    }

    @Test
    public void sendTrackDataXpathAndSourceInfo() throws Exception {
        // A button outside any activity, checked before init, has an empty xpath.
        assertEquals("", manager.getXpath(new Button(app)));
        manager.initAutoTrack(app, config(""));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Button button = button(activity);

        assertTrue(manager.getXpath(button).startsWith("android.app.Activity/DecorView/"));
        assertTrue(manager.getXpath(button).endsWith("/LinearLayout[0]/Button[1]"));
        // Source info is NO_WRAP Base64 of a JSON object naming the app id and the current page.
        JsonObject info = JsonParser.parseString(new String(Base64.decode(manager.getSourceInfo(), Base64.NO_WRAP))).getAsJsonObject();
        assertEquals("app1", info.get("appid").getAsString());
        assertEquals("android.app.Activity", info.get("page").getAsString());

        // A custom event is sent with its map, whose k entry then shows in the bean.
        manager.sendTrackData(Map.of("k", "v"), "shop_custom", "click");
        assertEquals("v", events("k", 1).get(0).get("k").getAsString());
        manager.refreshAutoTrackConfig(null);
        manager.sendFragmentTrackData(button);
        // Given a view, the screen name is Class.toString() of the view's class, hence the class
        // prefix.
        assertEquals("class android.widget.Button", events("last_screen_name", 2).get(1).get("screen_name").getAsString());
    }
}
