package com.wellara.luban.comm.api;

import static com.ralmevia.funshop.StartExample.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;

import app.backup.HttpBackupManager;
import app.cache.IpManager;
import app.config.ConfigurationManager;
import app.connection.InkeProtocol;
import app.crypto3.RsaKeyStore;
import app.init.AppInitializer;
import app.protocol.CommandIds;
import app.push2.LuBanCommInitializer;
import app.sender.SendRequest;
import app.serviceinfo.ServiceInfoManager;
import com.quavatro.ingkee.tracker.Trackers;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import env.NetworkInitializer;
import inke.analytics.flutter.UploadTrackerConfig;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import okhttp3.HttpUrl;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import standin.ConnConfigService;
import standin.HttpStandIn;
import standin.InkeConnServer;
import standin.ServiceInfoService;
import standin.TrackerService;

/**
 * The LuBanComm facade, started as LuBanCommInitializer starts it, against the HTTP stand-in (service
 * info, connection config) and the TCP stand-in on loopback. The service-info directory is read once
 * per process, so the stand-ins live for the whole class; LuBanComm is set up again for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuBanCommTest {
    private static HttpStandIn http;
    private static ConnConfigService config;
    private static InkeConnServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The process-wide singleton, so tearDown has to stop it and clear its application before the
     * next test initialises it again.
     */
    private final LuBanComm comm = LuBanComm.getInstance();
    /**
     * Written from listener threads while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ConfigurationManager.getInstance().setContext(app);
        if (http == null) {
            // Port 0 lets the system pick a free port; the config entry and the tracker check read
            // it back through server.address().
            server = new InkeConnServer().start(0);
            http = new HttpStandIn();
            new ServiceInfoService(http);
            // Serves a malformed entry ahead of the real server entry; the init test expects only
            // the server's entry to survive.
            config = new ConnConfigService(http).rawEntry("127.0.0.1:80x").server("127.0.0.1", server.address().port);
            HttpUrl base = HttpUrl.get(http.url("/"));
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("ikenv_production", "http://" + base.host() + ":" + base.port());
            NetworkInitializer.init(app);
            AppInitializer.init(app);
            // Waits until service info has delivered the connection-config URL, so every test
            // starts with that URL known.
            until(() -> !ServiceInfoManager.getInstance().getUrlForKey(LuBanComm.CONN_CONFIG_URL_KEY).isEmpty());
        }
        // The stand-in cannot read the app's built-in RSA key: the client holds the server's key.
        new RsaKeyStore(app).saveKey(server.publicKey());
        // Drops hosts cached by an earlier test, so a non-empty host list in a test can only come
        // from this test's config fetch.
        IpManager.clearHosts();
        // c1 has a name and importance 4; c2 has an empty name, which the init test expects to be
        // skipped.
        NotificationChannelParams params = new NotificationChannelParams()
                .add(new NotificationChannelParams.ChannelInfo("g1", "Group", "c1", "Chat").withImportance(4))
                .add(new NotificationChannelParams.ChannelInfo("g1", "Group", "c2", ""));
        LuBanCommInitializer.init(app, params);
        // Started again, ConfigRefresher fetches the connection config 1 s later.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        // Null callback because nothing waits for this answer; the application field is cleared so
        // LuBanComm is set up from scratch in the next setUp.
        comm.stop(null);
        comm.application = null;
    }

    @Test
    public void initCreatesTheChannelsAndPollsTheConnectionConfig() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(4, notifications.getNotificationChannel("c1").getImportance());
        assertEquals("g1", notifications.getNotificationChannel("c1").getGroup());
        assertNull(notifications.getNotificationChannel("c2")); // no name: skipped
        // The malformed entry is passed over and the server's entry kept.
        until(() -> !hosts().isEmpty());
        assertEquals(Collections.singletonList(server.address()), hosts());

        // Each round sleeps 100 ms of real time for the HTTP answer, then advances the main looper
        // by 30 s, so the loop gives up after about 5 s if no new config request arrives.
        int polls = configRequests();
        // The next poll is due 30 s after the answer was applied.
        for (int i = 0; i < 50 && configRequests() == polls; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        }
        assertTrue(configRequests() > polls);
    }

    @Test
    public void startAndStopAnswerWithTheirCodes() throws Exception {
        until(() -> !hosts().isEmpty());
        // Hosts alone do not make the facade available; only a start answered with code 0 does,
        // and stop turns it off again.
        assertFalse(comm.isAvailable());
        assertEquals("0 成功", answer(cb -> comm.start(42, cb)));
        assertTrue(comm.isAvailable());
        assertEquals("0 成功", answer(comm::stop));
        assertFalse(comm.isAvailable());
    }

    @Test
    public void subscribeHistoryAndSendGoThroughTheFacade() throws Exception {
        startAs(42);
        // Stored before subscribing, so syncHistoryMsg has one entry to send back.
        server.addHistory("live7", new JSONObject().put("m", "earlier"));
        comm.addMsgListener(msg -> heard.add(msg.toString()));

        assertEquals("0 成功", answer(cb -> comm.subscribe("live7", cb)));
        // The last server session records the subscribed live ids, so subscribe and unsubscribe
        // are checked on the server side.
        assertEquals(Collections.singleton("live7"), lastSession().liveIds);
        assertEquals("0 成功", answer(cb -> comm.syncHistoryMsg("live7", cb)));
        // History comes back through the message listener, with the stored entries wrapped in a
        // bus_buf array.
        until(() -> heard.contains("{\"bus_buf\":[{\"m\":\"earlier\"}]}"));
        assertTrue(heard.toString(), heard.contains("{\"bus_buf\":[{\"m\":\"earlier\"}]}"));
        assertEquals("0 成功", answer(cb -> comm.unsubscribe("live7", cb)));
        assertTrue(lastSession().liveIds.isEmpty());
        AtomicReference<String> sent = new AtomicReference<>();
        comm.send(SendRequest.newBuilder(CommandIds.CHAT_SEND, new JSONObject().put("text", "hi"))
                .setTimeoutSec(5).setCallback((code, msg, json) -> sent.set(code + " " + json)).build());
        until(() -> sent.get() != null);
        assertTrue(sent.get(), sent.get().startsWith("0 ") && sent.get().contains("\"echo\":{\"text\":\"hi\""));
    }

    @Test
    public void messageFilteredAndStateListenersHearTheServer() throws Exception {
        // The chat filter should get only the ms elements whose tp is chat from an event with ev
        // live; the other filter must never fire, because the push names live.
        comm.addFilterMsgListener("live", "chat", msg -> heard.add("chat " + msg.optJSONArray("ms")));
        comm.addFilterMsgListener("other", "*", msg -> heard.add("other"));
        comm.addConnStateListener(new IConnStateListener() {
            @Override
            public void onLogin(long uid) {
                heard.add("login " + uid);
            }

            @Override
            public void onLogout() {
                heard.add("logout");
            }
        });
        // Listeners are added before start so the login for uid 42 is heard first.
        startAs(42);

        // A business push as the server sends it: seq 7, addressed to uid 42 with session 0, and a
        // body holding one gift and one chat element.
        InkeProtocol push = new InkeProtocol();
        push.cmd = CommandIds.BUSINESS_CMD;
        push.seq = UInt16.fromInt(7);
        push.uid = UInt32.fromLong(42);
        push.session = UInt32.fromLong(0);
        push.body = "{\"b\":{\"ev\":\"live\"},\"ms\":[{\"tp\":\"gift\"},{\"tp\":\"chat\"}]}".getBytes(StandardCharsets.UTF_8);
        lastSession().send(push);
        // The two entries are the login and the filtered chat; the logout only comes with the
        // stop, giving exactly login, chat, logout in that order.
        until(() -> heard.size() == 2);
        assertEquals("0 成功", answer(comm::stop));
        until(() -> heard.size() == 3);

        assertEquals("[login 42, chat [{\"tp\":\"chat\"}], logout]", heard.toString());
    }

    @Test
    public void clearCacheRefreshAtomInfoAndRefreshConfigUrl() throws Exception {
        startAs(42);
        // refreshAtomInfo logs in again, which shows as one more LOGIN request at the server
        // within 5 s.
        int logins = server.requests(CommandIds.LOGIN).size();
        comm.refreshAtomInfo();
        assertTrue(server.awaitRequests(CommandIds.LOGIN, logins + 1, 5000));

        // A backup URI is set first, so clearCache can be seen to drop it along with the cached
        // hosts.
        HttpBackupManager.setBackupUris(new String[]{"http://127.0.0.1:1/backup"});
        comm.clearCache();
        assertTrue(hosts().isEmpty());
        assertNull(HttpBackupManager.getBackupUri());

        http.route("GET", "/other/config", req -> HttpStandIn.json(
                java.util.Map.of("single_ips", List.of("127.0.0.1:" + server.address().port))));
        comm.refreshConfigUrl(http.url("/other/config"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        until(() -> !hosts().isEmpty());
        assertEquals(Collections.singletonList(server.address()), hosts());
        assertTrue(http.requests().stream().anyMatch(r -> r.getPath().startsWith("/other/config?")));
    }

    @Test
    public void connectionEventsReachTheTracker() throws Exception {
        TrackerService tracker = new TrackerService(http);
        Trackers.getInstance().init(app, new UploadTrackerConfig(tracker.uploadUrl()));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        startAs(42);

        activity.stop(); // going to the background sends the batched events
        until(() -> tracker.records().size() >= 3);
        // md_eid is among the tracker's blank literals: the three events are told apart by cause.
        String at = " 127.0.0.1:" + server.address().port;
        List<String> events = tracker.records().stream()
                .map(r -> r.data.getAsJsonObject("md_einfo"))
                .map(e -> e.get("stat").getAsString() + " " + e.get("cause").getAsString() + " " + e.get("host").getAsString() + ":" + e.get("port").getAsString())
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("0 " + at, "0 0x0" + at, "0 0x0" + at), events); // connect, handshake, login
    }

    private void startAs(long uid) throws InterruptedException {
        // Waits for the hosts supplied by the config before starting, then requires the start
        // answer to be code 0.
        until(() -> !hosts().isEmpty());
        assertEquals("0 成功", answer(cb -> comm.start(uid, cb)));
    }

    /**
     * A null from loadHosts is treated as no hosts, so callers can test isEmpty.
     */
    private static List<address.ServerAddress> hosts() {
        List<address.ServerAddress> hosts = IpManager.loadHosts();
        return hosts == null ? Collections.emptyList() : hosts;
    }

    /**
     * The newest accepted connection; with no session yet, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static InkeConnServer.Session lastSession() {
        List<InkeConnServer.Session> sessions = server.sessions();
        return sessions.get(sessions.size() - 1);
    }

    /**
     * Matches on the path prefix, so query strings on the config requests do not matter.
     */
    private static int configRequests() {
        return (int) http.requests().stream().filter(r -> r.getPath().startsWith(ConnConfigService.PATH)).count();
    }

    /**
     * Lets answer take both lambdas that pass extra arguments and method references such as
     * comm::stop.
     */
    interface Call {
        void run(ConnCallback callback);
    }

    /** Runs the call and waits for its ConnCallback: "code msg". */
    private static String answer(Call call) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // The json argument is ignored; only the code and the message make up the answer.
        call.run((code, msg, json) -> result.set(code + " " + msg));
        until(() -> result.get() != null);
        return result.get();
    }
}
