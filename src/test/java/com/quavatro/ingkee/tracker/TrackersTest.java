/*
 * Drives the Trackers singleton end to end against a local HTTP server whose TrackerService route
 * records each uploaded event. Events are sent, stored per priority, and uploaded either at once
 * or on a schedule. setUp builds a fresh server and config, then calls restart. restart first runs
 * stop, which resets the singleton's fields and AppForegroundTracker's state, because both outlive
 * each test. Results are read through received, which polls while idling the main looper.
 */
package com.quavatro.ingkee.tracker;

import static com.ralmevia.funshop.StartExample.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.os.storage.StorageManager;

import com.quavatro.ingkee.tracker.annotation.Track;
import com.quavatro.ingkee.tracker.model.LogType;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.storage.base.TrackerDataStorage;

import inke.analytics.flutter.UploadTrackerConfig;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.HttpStandIn;
import standin.TrackerService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TrackersTest.DataVolume.class)
public class TrackersTest {

    /** Robolectric has no storage volumes: app files live on the default volume, with the disk's free space. */
    @Implements(StorageManager.class)
    public static class DataVolume {
        /**
         * Every path maps to the default volume's UUID, so the free-space query lands in
         * getAllocatableBytes below.
         */
        @Implementation
        protected UUID getUuidForPath(File path) {
            return StorageManager.UUID_DEFAULT;
        }

        @Implementation
        protected long getAllocatableBytes(UUID uuid) {
            // Reports the host disk's usable space under the JVM temp directory.
            return new File(System.getProperty("java.io.tmpdir")).getUsableSpace();
        }
    }

    /**
     * Core priority and Action type show up in the record as priority 1 and type "action".
     */
    @Track(md_eid = "push_result", md_etype = LogType.Action, md_priority = TrackerPriority.Core)
    static class PushResult {
        /**
         * The only field, serialized as the event info {"result":"ok"}.
         */
        String result = "ok";
    }

    /** Batch sends every second; a set file limit replaces the 4 MiB default. */
    static class TestConfig extends UploadTrackerConfig {
        /**
         * Zero unless a test sets it; only the oversized-store test does.
         */
        long fileLimit;

        TestConfig(String uploadUrl) {
            super(uploadUrl);
        }

        @Override
        public int getRetryInterval() {
            // The short interval lets a scheduled batch arrive within until's 20-second limit.
            return 1;
        }

        @Override
        public long getExceptedSingleFileSize() {
            // The trim strategy reads this as the size limit for one storage file.
            return fileLimit;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Process-wide instance: its fields carry over between tests unless stop clears them.
     */
    private final Trackers trackers = Trackers.getInstance();
    private HttpStandIn server;
    private TrackerService service;
    private TestConfig config;

    @Before
    public void setUp() throws Exception {
        server = new HttpStandIn();
        service = new TrackerService(server);
        // Uploads go to this test's own server, so each test starts with an empty record list.
        config = new TestConfig(service.uploadUrl());
        restart();
    }

    @After
    public void tearDown() throws Exception {
        stop();
        server.close();
    }

    /** What a process death does to the tracker: its worker and state are gone. */
    private void stop() {
        // The strategy exists only after an init. shutdownNow stops its scheduled uploads from
        // sending into a later test's server.
        if (trackers.mUnrealTimeSendStrategy != null) {
            trackers.mUnrealTimeSendStrategy.mScheduledExecutorService.shutdownNow();
        }
        // Clearing context and config lets the next init run; otherwise a second init is ignored,
        // as initRunsOnceAndOpensTheThreeStores checks.
        trackers.mContext = null;
        trackers.mTrackerConfig = null;
        // Undoes any setEnable(false) from the previous test.
        trackers.mEnable = true;
        // The foreground tracker is a singleton too. Clearing its application, listeners,
        // background flag and started count makes the next init register afresh and start in the
        // background.
        AppForegroundTracker foreground = AppForegroundTracker.getInstance();
        foreground.application = null;
        foreground.listeners.clear();
        foreground.inBackground = true;
        AppForegroundTracker.startedCount = 0;
    }

    private void restart() {
        stop();
        // stop comes first so init finds no earlier context and runs fully.
        trackers.init(app, config);
    }

    private List<String> received(int count) throws InterruptedException {
        // until returns quietly when its time runs out, so a missing record shows up as a failed
        // equality rather than a timeout.
        until(() -> service.records().size() >= count);
        // Each record becomes "priority:type:info", e.g. "3:click:{\"k\":\"v\"}", for comparison
        // with List.of.
        return service.records().stream()
                .map(r -> r.priority + ":" + r.data.get("md_etype").getAsString() + ":" + r.data.get("md_einfo"))
                .collect(Collectors.toList());
    }

    @Test
    public void initRunsOnceAndOpensTheThreeStores() throws Exception {
        // Taken before the second init, to show that init changes nothing.
        TrackerDataStorage normal = trackers.getTrackerDataPersistenceStrategy().decideStorage(TrackerPriority.Normal);
        // A second init with another URL must leave the first config in place.
        trackers.init(app, new TestConfig("http://127.0.0.1:1/other"));

        assertSame(config, trackers.getTrackerConfig());
        // The file name is set only once the store has opened, which happens off the test thread.
        until(() -> !normal.getActualFileName().isEmpty());
        assertEquals("tracker_data_normal", normal.getActualFileName());
    }

    @Test
    public void realTimeEventReachesTheServer() throws Exception {
        // The short overload uploads at once at Normal priority, which reaches the server as
        // priority 3.
        trackers.sendTrackData(Map.of("k", "v"), "click1", "click");

        assertEquals(List.of("3:click:{\"k\":\"v\"}"), received(1));
        String url = server.requests().get(0).getPath();
        // The upload URL carries the priority and device parameters as query strings.
        assertTrue(url, url.contains("md_priority=3") && url.contains("osversion="));
    }

    @Test
    public void batchEventGoesOnTheSchedule() throws Exception {
        // Checked right away to show nothing went out synchronously; the Core event arrives later
        // on the one-second schedule.
        trackers.sendTrackData(Map.of("n", 1), "b1", "batch", false, TrackerPriority.Core, false);
        assertEquals(0, service.records().size());

        assertEquals(List.of("1:batch:{\"n\":1}"), received(1));
    }

    @Test
    public void batchEventGoesWhenTheAppGoesToTheBackground() throws Exception {
        // A started activity puts the app in the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        trackers.sendTrackData(Map.of("n", 2), "b2", "visit", false);
        // The pause shows that nothing is sent while the app stays in the foreground.
        Thread.sleep(500);
        assertEquals(0, service.records().size());

        // Stopping the only started activity moves the app to the background.
        activity.stop();
        // Normal's first scheduled run is 11 s away, so only the background flush sends it.
        assertEquals(List.of("3:visit:{\"n\":2}"), received(1));
    }

    @Test
    public void annotatedBeanIsSentAndAPlainOneRefused() throws Exception {
        // The @Track annotation supplies the event id, type and priority, and the bean's fields
        // become the info.
        trackers.sendTrackData(new PushResult());
        assertEquals(List.of("1:action:{\"result\":\"ok\"}"), received(1));

        try {
            // A class without @Track is refused with IllegalArgumentException.
            trackers.sendTrackData(new Object());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void disabledEventsWaitAndGoWhenEnabled() throws Exception {
        // While disabled, a real-time event is written to Normal storage instead of being
        // uploaded.
        trackers.setEnable(false);
        trackers.sendTrackData(Map.of("n", 3), "r1", "click");
        TrackerDataStorage normal = trackers.getTrackerDataPersistenceStrategy().decideStorage(TrackerPriority.Normal);
        until(() -> normal.getCurrentStorageCount() == 1);
        // No request at all has reached the server.
        assertEquals(0, server.requests().size());

        // Enabling again uploads what was stored while disabled.
        trackers.setEnable(true);
        assertEquals(List.of("3:click:{\"n\":3}"), received(1));
    }

    @Test
    public void storedEventsOutliveARestart() throws Exception {
        trackers.setEnable(false);
        // Important priority arrives as priority 2; with uploads off, the event only reaches the
        // Important file.
        trackers.sendTrackData(Map.of("n", 4), "r2", "click", false, TrackerPriority.Important, true);
        TrackerDataStorage important = trackers.getTrackerDataPersistenceStrategy().decideStorage(TrackerPriority.Important);
        until(() -> important.getCurrentStorageCount() == 1);
        assertEquals(1, important.getCurrentStorageCount());

        // restart drops the worker and in-memory state as a process death would, so only the file
        // carries the event over.
        restart();
        // init flushes what the files hold.
        assertEquals(List.of("2:click:{\"n\":4}"), received(1));
    }

    @Test
    public void oversizedStoreDropsAccumulatedEventsFirst() throws Exception {
        trackers.setEnable(false);
        TrackerDataStorage normal = trackers.getTrackerDataPersistenceStrategy().decideStorage(TrackerPriority.Normal);
        // Wait until the store is open before writing into its zones directly.
        until(() -> !normal.getActualFileName().isEmpty());
        for (int i = 0; i < 10; i++) {
            // Ten accumulation entries plus one normal entry make up the measured file size.
            normal.getAccumulationZone().add("{\"acc\":" + i + "}");
        }
        normal.getNormalStorageZone().add("{\"keep\":1}");
        long size = normal.getActualFileSize();

        // The limit is three quarters of the current size, e.g. 400 bytes gives 300, so a trim is
        // required.
        config.fileLimit = size * 3 / 4;
        // trim reports true when it removed entries.
        assertTrue(trackers.getTrackerDataStorageTrimStrategy().trim(normal));

        // Six of the ten accumulation entries are gone, while the normal zone's entry is
        // untouched.
        assertEquals(4, normal.getAccumulationZone().count());
        assertEquals(List.of("{\"keep\":1}"), normal.getNormalStorageZone().getAllValues());
        // After trimming, the file fits under the new limit.
        assertTrue(normal.getActualFileSize() < config.fileLimit);
    }
}
