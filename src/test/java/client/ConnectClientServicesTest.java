package client;

import static com.ralmevia.funshop.StartExample.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.backup.HttpBackupManager;
import app.cache.IpManager;
import app.config.ConfigurationManager;
import app.connection.InkeProtocol;
import app.crypto3.RsaKeyStore;
import app.event.BackupEvent;
import app.event.SubscribeResult;
import app.protocol.CommandIds;
import app.sender.SendRequest;
import com.wellara.luban.comm.api.ConnCallback;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.BackupService;
import standin.HttpStandIn;
import standin.InkeConnServer;
import user.Uid;

/** Send with reply, subscribe, history sync, validate and the HTTP backup against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectClientServicesTest {
    private Context context;
    private InkeConnServer server;
    private ConnectClient client;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ConfigurationManager.getInstance().setContext(context);
        // Port 0 lets the server pick a free port.
        server = new InkeConnServer().start(0);
        new RsaKeyStore(context).saveKey(server.publicKey()); // as after an earlier handshake
        client = new ConnectClient.Builder(context)
                .setParamsSupplier(JSONObject::new)
                .setSignFunction(k -> k.key + ":" + k.runCode + ":" + k.time)
                .addObserver(events)
                .build();
        IpManager.saveHosts(Collections.singletonList(server.address()));
        ConnectClientTest.Result login = new ConnectClientTest.Result();
        client.start(Uid.of(42), login);
        // Every test starts logged in as uid 42.
        login.awaitSuccess();
    }

    @After
    public void tearDown() {
        client.destroy();
        server.stop();
    }

    @Test
    public void sendGetsTheMatchingReplyOrATimeout() throws Exception {
        Reply reply = send(CommandIds.CHAT_SEND, new JSONObject().put("text", "hi"), 10);
        assertEquals(0, reply.await());
        JSONObject busBuf = reply.json.getJSONObject("bus_buf");
        assertEquals("hi", busBuf.getJSONObject("echo").getString("text"));
        assertEquals(42, busBuf.getLong("uid"));

        Reply none = send(CommandIds.ROUTE_QUERY, new JSONObject(), 1); // the server never answers it
        // 1001 for no reply within the timeout.
        assertEquals(1001, none.await());
        // 1003 for a null body.
        assertEquals(1003, send(CommandIds.CHAT_SEND, null, 1).await());
    }

    @Test
    public void sendsARawPacket() throws Exception {
        InkeProtocol packet = client.newPacket(CommandIds.PUSH_ACK_REPLY);
        packet.text = "{\"ack\":1}";
        ConnectClientTest.Result sent = new ConnectClientTest.Result();
        client.sendPacket(packet, sent);
        sent.awaitSuccess();

        assertTrue(server.awaitRequests(CommandIds.PUSH_ACK_REPLY, 1, 5000));
        InkeProtocol received = server.requests(CommandIds.PUSH_ACK_REPLY).get(0);
        assertEquals("{\"ack\":1}", received.text);
        // The header carries the uid under "long-uid".
        assertEquals(42, new JSONObject(received.headerInJson).getLong("long-uid"));
    }

    @Test
    public void subscribesAndUnsubscribes() throws Exception {
        ConnectClientTest.Result subscribed = new ConnectClientTest.Result();
        assertTrue(client.subscribe("live12345", subscribed));
        subscribed.awaitSuccess();
        assertEquals(Collections.singleton("live12345"), server.sessions().get(0).liveIds);
        // 256 is the action's unsigned value as Events records it.
        assertEquals(1, events.count("subscribe 256 live12345"));

        ConnectClientTest.Result unsubscribed = new ConnectClientTest.Result();
        assertTrue(client.unsubscribe("live12345", unsubscribed));
        unsubscribed.awaitSuccess();
        assertTrue(server.sessions().get(0).liveIds.isEmpty());
    }

    @Test
    public void subscribeErrors() throws Exception {
        // 3001 for an empty id and for an id already subscribed.
        assertEquals(3001, subscribe(""));
        assertEquals(0, subscribe("a"));
        assertEquals(3001, subscribe("a"));
        assertEquals(3003, unsubscribe(""));
        // 3003 for an empty unsubscribe id; 3001 for an id never subscribed.
        assertEquals(3001, unsubscribe("b"));

        server.sessions().get(0).liveIds.clear(); // the server no longer holds "a"
        // 3004 when the server no longer holds the id.
        assertEquals(3004, unsubscribe("a"));
        // The client still subscribes after these failures.
        assertEquals(0, subscribe("c"));
        assertEquals(1, events.count("subscribe 512 a"));
    }

    @Test
    public void resubscribesAfterAReconnect() throws Exception {
        assertEquals(0, subscribe("live7"));

        server.dropClients();

        // Dropping clients makes the client reconnect and log in again.
        assertTrue(events.await("onLoginSuccess 42", 2));
        long end = System.currentTimeMillis() + 5000;
        // The resubscribe follows the new login, so this polls for up to 5 s.
        while (!(server.clientCount() == 1 && server.sessions().get(0).liveIds.contains("live7"))
                && System.currentTimeMillis() < end) {
            ConnectClientTest.pass(20);
        }
        assertTrue(server.sessions().get(0).liveIds.contains("live7"));
        assertTrue(events.await("subscribe 768 live7", 1));
    }

    @Test
    public void syncsHistory() throws Exception {
        server.addHistory("live7", new JSONObject().put("m", "earlier"));

        ConnectClientTest.Result sent = new ConnectClientTest.Result();
        client.syncHistory("live7", sent);
        sent.awaitSuccess();

        // The stored history arrives as a LIVE_ID packet, with the messages as the bus_buf array.
        assertTrue(events.await("packet " + CommandIds.LIVE_ID + " {\"bus_buf\":[{\"m\":\"earlier\"}]}", 1));
    }

    @Test
    public void answersAValidateChallengeWithItsSign() throws Exception {
        // The server sends the challenge; the client answers with no call from the test.
        JSONObject challenge = server.challenge(server.sessions().get(0));

        assertTrue(server.awaitRequests(CommandIds.VALIDATE_REPLY, 1, 5000));
        JSONObject reply = new JSONObject(server.requests(CommandIds.VALIDATE_REPLY).get(0).text).getJSONObject("bus_buf");
        assertEquals(42, reply.getLong("uid"));
        assertEquals(challenge.getString("key") + ":" + challenge.getString("runcode") + ":" + challenge.getLong("time"),
                reply.getString("sign"));
    }

    @Test
    public void httpBackupDeliversQueuedFramesWhileTheSocketIsDown() throws Exception {
        try (HttpStandIn http = new HttpStandIn()) {
            BackupService backup = subscribeWithBackup(http, 300);
            InkeProtocol frame = new InkeProtocol();
            frame.cmd = CommandIds.PUSH;
            frame.seq = UInt16.fromInt(5);
            frame.headerInJson = "{\"msg-id\":77}";
            frame.text = "{\"n\":1}";
            // The frame waits at the backup server for uid 42.
            backup.queue(42, frame);

            server.stop(); // the socket goes down and stays down

            long end = System.currentTimeMillis() + 10000;
            while (events.count("backup true 1") == 0 && System.currentTimeMillis() < end) {
                ConnectClientTest.pass(50);
            }
            assertEquals(1, events.count("backup true 1"));
            // The backup's frame reaches observers like a socket packet.
            assertEquals(1, events.count("packet " + CommandIds.PUSH + " {\"n\":1}"));
        }
    }

    @Test
    public void aBackupRestartDuringAPostLeavesOnePollingLoop() throws Exception {
        try (HttpStandIn http = new HttpStandIn()) {
            subscribeWithBackup(http, 1500);
            server.stop(); // the backup polls every 3 s, each POST answered after 1.5 s

            until(() -> posts(http) > 0);
            client.getSubscriptions().get("live9").backupTask.delaySubscribe(); // the POST is in flight
            // The in-flight POST is answered at 1.5 s, and the restarted loop posts 3 s later; an
            // ended loop that kept going would post again near 4.5 s, inside this 6 s.
            ConnectClientTest.pass(6000);

            // the restarted loop's POST 3 s later, and none from the loop the restart ended
            assertEquals(2, posts(http));
        }
    }

    /** Subscribes to live9 with the HTTP backup at http, each POST answered after delayMs. */
    private BackupService subscribeWithBackup(HttpStandIn http, long delayMs) throws Exception {
        BackupService backup = new BackupService(http);
        http.route("POST", BackupService.PATH, r -> backup.answer(r).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS));
        HttpBackupManager.setBackupUris(new String[]{backup.url()});
        assertEquals(0, subscribe("live9"));
        return backup;
    }

    private static long posts(HttpStandIn http) {
        // Counted by path prefix.
        return http.requests().stream().filter(r -> r.getPath().startsWith(BackupService.PATH)).count();
    }

    private Reply send(UInt16 cmd, JSONObject body, int timeoutSec) {
        Reply reply = new Reply();
        client.send(SendRequest.newBuilder(cmd, body).setTimeoutSec(timeoutSec).setCallback(reply).build());
        return reply;
    }

    private int subscribe(String id) throws InterruptedException {
        ConnectClientTest.Result result = new ConnectClientTest.Result();
        client.subscribe(id, result);
        // The failure code; 0 here means the call succeeded, as the tests read it.
        return result.awaitFail();
    }

    private int unsubscribe(String id) throws InterruptedException {
        ConnectClientTest.Result result = new ConnectClientTest.Result();
        client.unsubscribe(id, result);
        return result.awaitFail();
    }

    /** Waits for one ConnCallback answer. */
    static class Reply implements ConnCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the callback thread and read after getCount, not after await, so volatile
         * makes the writes visible.
         */
        volatile int code;
        volatile JSONObject json;

        @Override
        public void onResponse(int code, String msg, JSONObject result) {
            this.code = code;
            this.json = result;
            // Set before countDown, so a count of zero means code and json are both visible.
            done.countDown();
        }

        int await() throws InterruptedException {
            // At most 250 rounds of pass(20), then it fails with "no answer" instead of waiting
            // forever.
            for (int i = 0; i < 250 && done.getCount() > 0; i++) {
                ConnectClientTest.pass(20);
            }
            assertEquals("no answer", 0, done.getCount());
            return code;
        }
    }

    /** Also notes packets, subscribe results and backup events. */
    static class Events extends ConnectClientTest.Recorder {
        int count(String event) {
            return Collections.frequency(events, event);
        }

        @Override
        public void onPacketReceived(InkeProtocol packet) {
            events.add("packet " + packet.cmd + " " + packet.text);
        }

        @Override
        public void onUserEvent(Object event) {
            if (event instanceof SubscribeResult) {
                SubscribeResult r = (SubscribeResult) event;
                // The string format the tests count, with the action as its unsigned value.
                events.add("subscribe " + r.action.getUnsignedValue() + " " + r.subscribeId);
            } else if (event instanceof BackupEvent) {
                BackupEvent e = (BackupEvent) event;
                events.add("backup " + e.success + " " + e.msgCount);
            }
        }
    }
}
