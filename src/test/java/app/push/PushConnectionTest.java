package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.cache.ConnectionTimeoutConfig;
import app.cache.IpManager;
import app.config.ConfigurationManager;
import app.crypto3.RsaKeyStore;
import app.protocol.CommandIds;
import app.push.observer.JsonObserver;
import app.push.observer.ObserverBridge;
import app.push.observer.PushAckListener;
import app.push.observer.PushConnStateObserver;
import client.ConnectClient;
import connection.ResultCallback;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import standin.InkeConnServer;
import user.Uid;

/** In-band push over the long connection against the TCP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushConnectionTest {
    private InkeConnServer server;
    private ConnectClient client;
    /**
     * Passed to the client builder and then handed the client itself, so it can both receive
     * pushes and send ack replies.
     */
    private final PushConnStateObserver pushObserver = new PushConnStateObserver();
    private final List<String> delivered = new CopyOnWriteArrayList<>();
    private final List<String> acked = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationManager.getInstance().setContext(context);
        // Saved before the client is built, so the connection picks it up.
        ConnectionTimeoutConfig.HANDSHAKE_TIMEOUT.save(10);
        // Port 0 lets the system choose a free port, and address() reports it for the host list.
        server = new InkeConnServer().start(0);
        new RsaKeyStore(context).saveKey(server.publicKey());
        // Joined as LuBanCommManager.init joins it.
        client = new ConnectClient.Builder(context).setParamsSupplier(JSONObject::new).addObserver(pushObserver).build();
        pushObserver.setConnection(client);
        IpManager.saveHosts(Collections.singletonList(server.address()));
        pushObserver.addObserver(new JsonObserver() {
            @Override
            public void onJsonMessage(JSONObject message) {
                delivered.add(message.optString("taskid"));
            }

            @Override
            public void update(Observable o, Object arg) {
                // Routes Observable notifications through the bridge so they arrive at
                // onJsonMessage.
                ObserverBridge.dispatchUpdate(this, o, arg);
            }
        });
        pushObserver.setListener(new PushAckListener() {
            @Override
            public void onPushArrive(long userId, List<String> taskIdList) {
            }

            @Override
            public void onRevAckResult(long userId, List<String> taskIdList) {
                acked.addAll(taskIdList);
            }

            @Override
            public void onSendSynResult(long userId, List<String> taskIdList, int code, Throwable e) {
            }
        });
        CountDownLatch login = new CountDownLatch(1);
        client.start(Uid.of(42), new ResultCallback() {
            @Override
            public void onFail(int code, Throwable throwable, JSONObject json) {
            }

            @Override
            public void onSuccess(JSONObject json) {
                login.countDown();
            }
        });
        // Waits up to 250 × 20 ms = 5 s for the login callback.
        for (int i = 0; i < 250 && login.getCount() > 0; i++) {
            pass(20);
        }
        assertEquals("login", 0, login.getCount());
    }

    @After
    public void tearDown() {
        client.destroy();
        server.stop();
    }

    /**
     * The real sleep lets the client's threads run, and advancing the emulated clock lets its
     * time-based steps, such as timeouts, come due.
     */
    private static void pass(long ms) throws InterruptedException {
        Thread.sleep(ms);
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /**
     * Returns after 5 s even if fewer messages arrived, so the assertions that follow report the
     * shortfall.
     */
    private void awaitDelivered(int count) throws InterruptedException {
        for (int i = 0; i < 250 && delivered.size() < count; i++) {
            pass(20);
        }
    }

    @Test
    public void pushNeedingAckIsAckedAndReleasedToObserversByTheAckResponse() throws Exception {
        // The batch's ack flag is on. t1 asks for an ack and t2 does not.
        server.sessions().get(0).push(new JSONArray()
                .put(new JSONObject().put("taskid", "t1").put("needack", true))
                .put(new JSONObject().put("taskid", "t2")), true);

        assertTrue(server.awaitRequests(CommandIds.PUSH_ACK_REPLY, 1, 5000));
        JSONObject ack = new JSONObject(server.requests(CommandIds.PUSH_ACK_REPLY).get(0).text);
        // The ack reply names only t1, the one task that asked for it.
        assertEquals("t1", ack.getJSONArray("bus_buf").getJSONObject(0).getString("taskid"));
        assertEquals(1, ack.getJSONArray("bus_buf").length());
        awaitDelivered(2);
        // t2 reaches observers at once, while t1 is held until the ack response arrives, so it
        // comes second.
        assertEquals(java.util.Arrays.asList("t2", "t1"), delivered);
        assertEquals(Collections.singletonList("t1"), acked);
    }

    @Test
    public void pushWithoutAckFlagGoesStraightToObserversAndIsNotAcked() throws Exception {
        // With the batch flag off, the task's needack is not honoured. It is delivered directly
        // and no ack reply is sent.
        server.sessions().get(0).push(new JSONArray().put(new JSONObject().put("taskid", "t3").put("needack", true)), false);

        awaitDelivered(1);
        assertEquals(Collections.singletonList("t3"), delivered);
        assertEquals(0, server.requests(CommandIds.PUSH_ACK_REPLY).size());
    }
}
