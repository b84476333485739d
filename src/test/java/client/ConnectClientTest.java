/*
 * Runs a connection client end to end against a test server started on loopback for each test. It
 * covers a handshake after a key rotation, login, logout, reconnect after a dropped link, retry
 * until the server is up, a login resent with new params, destroy, observer events and failure
 * codes. setUp points ConfigurationManager at the Robolectric application, saves a handshake
 * timeout and stores the server's public key. newClient then builds the client around the
 * deviceInfo supplier and the shared Recorder, and saves the server as the only host. Result and
 * Recorder wait by polling through pass, so the client's delays, read from SystemClock, move on
 * while the test waits.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import address.ServerAddress;
import app.cache.ConnectionTimeoutConfig;
import app.cache.IpManager;
import app.config.ConfigurationManager;
import app.connection.ConnectionListener;
import app.connection.InkeProtocol;
import app.crypto3.RsaKeyStore;
import app.heartbeat.RttEvent;
import app.protocol.CommandIds;
import connection.ConnManager;
import connection.ResultCallback;
import handshake.HandshakeResult;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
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

/** Connect, handshake, login, logout and reconnect against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectClientTest {
    private Context context;
    private InkeConnServer server;
    private ServerAddress address;
    private ConnectClient client;
    /**
     * Volatile because the params supplier reads it from the client's threads while
     * refreshAtomInfoResendsLogin swaps in a new object. The supplier reads the field at each
     * call, not an object captured at build time.
     */
    private volatile JSONObject deviceInfo;
    /**
     * Added to the client by newClient, so it hears every event of the test's own client. JUnit
     * makes a new test object, and so a new Recorder, for each test.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ConfigurationManager.getInstance().setContext(context);
        ConnectionTimeoutConfig.HANDSHAKE_TIMEOUT.save(10);
        deviceInfo = new JSONObject().put("cv", "1.0");
        // Started with 0. The port it ends up on is read back through address(), which
        // keepsRetryingUntilTheServerComesUp reuses to start a second server on the same port.
        server = new InkeConnServer().start(0);
        address = server.address();
        // The stand-in cannot read the app's built-in RSA key: the client holds the server's key, as
        // after an earlier handshake.
        new RsaKeyStore(context).saveKey(server.publicKey());
    }

    @After
    public void tearDown() {
        // client is only set by newClient, so it is still null when a test fails before building
        // one.
        if (client != null) {
            client.destroy();
        }
        server.stop();
    }

    private ConnectClient newClient() {
        client = new ConnectClient.Builder(context)
                .setParamsSupplier(() -> deviceInfo)
                .addObserver(recorder)
                .build();
        // The host list holds only the test server, so every connect attempt goes to it.
        IpManager.saveHosts(Collections.singletonList(address));
        return client;
    }

    /**
     * Blocks through Result.awaitSuccess: about 5 s of polling, then an assertion error if no
     * answer came or the answer was a failure.
     */
    private JSONObject startAndLogin(long uid) throws Exception {
        Result result = new Result();
        client.start(Uid.of(uid), result);
        return result.awaitSuccess();
    }

    @Test
    public void startHandshakesWithTheServersNewKeyAndLogsIn() throws Exception {
        server.rotateKey(); // the key the client holds is now an old one
        newClient();

        JSONObject login = startAndLogin(42);

        assertEquals("g42-1", login.getString("gid"));
        assertEquals("g42-1", client.getConnection().getGroupId());
        // Two handshakes are expected, and afterwards the key the client has stored is the
        // server's new one.
        assertEquals(2, server.requests(CommandIds.HANDSHAKE).size());
        assertEquals(server.publicKey().publicId, new RsaKeyStore(context).loadKey().publicId);
        // The first login body carries the uid and, under bus_buf, the object the params supplier
        // returned.
        JSONObject body = new JSONObject(server.requests(CommandIds.LOGIN).get(0).text);
        assertEquals(42, body.getLong("uid"));
        assertEquals("1.0", body.getJSONObject("bus_buf").getString("cv"));
        Result again = new Result();
        client.start(Uid.of(42), again);
        // A second start while logged in as the same uid is answered with fail code 2001.
        assertEquals(2001, again.awaitFail());
    }

    @Test
    public void stopLogsOutAndStartLogsInAgain() throws Exception {
        newClient();
        startAndLogin(42);

        Result stop = new Result();
        client.stop(stop);
        stop.awaitSuccess();
        assertFalse(client.isConnected());

        // The same client logs in again, now as uid 43, after a completed stop.
        JSONObject login = startAndLogin(43);
        assertEquals("g43-2", login.getString("gid"));
        assertTrue(client.isConnected());
        // Exactly one logout reached the server, the one from the stop above.
        assertEquals(1, server.requests(CommandIds.LOGOUT).size());
    }

    @Test
    public void reconnectsAndLogsInAgainWhenTheLinkDrops() throws Exception {
        newClient();
        startAndLogin(42);

        server.dropClients();

        // The count is 2 because the first login already recorded one onLoginSuccess 42. On
        // failure the message lists every event heard.
        boolean again = recorder.await("onLoginSuccess 42", 2);
        assertTrue(recorder.events.toString(), again);
        // The reconnect sent a second login without any new start call.
        assertEquals(2, server.requests(CommandIds.LOGIN).size());
        assertTrue(client.isConnected());
    }

    @Test
    public void keepsRetryingUntilTheServerComesUp() throws Exception {
        // Stopped before the client exists, so the first connect attempts fail.
        server.stop();
        newClient();
        Result result = new Result();
        client.start(Uid.of(42), result);

        assertTrue(recorder.await("onConnectFailed", 2)); // retried after a backoff delay
        // Restarted on the old port so the host saved by newClient still matches. The new server's
        // key is stored again, as in setUp.
        server = new InkeConnServer().start(address.port);
        new RsaKeyStore(context).saveKey(server.publicKey());
        // The callback from the single start call above still ends in success once a retry reaches
        // the new server.
        assertEquals("g42-1", result.awaitSuccess().getString("gid"));
    }

    @Test
    public void refreshAtomInfoResendsLogin() throws Exception {
        newClient();
        startAndLogin(42);

        deviceInfo = new JSONObject().put("cv", "2.0");
        client.refreshAtomInfo();

        // Waits up to 5000 for a second login request, sent by refreshAtomInfo alone.
        assertTrue(server.awaitRequests(CommandIds.LOGIN, 2, 5000));
        JSONObject body = new JSONObject(server.requests(CommandIds.LOGIN).get(1).text);
        assertEquals("2.0", body.getJSONObject("bus_buf").getString("cv"));
        // The resent login keeps the group id returned by the first login alongside the new
        // params.
        assertEquals("g42-1", body.getJSONObject("bus_buf").getString("gid"));
    }

    @Test
    public void destroyClosesTheLinkForGood() throws Exception {
        newClient();
        startAndLogin(42);
        // Taken before destroy so the manager can still be checked afterwards.
        ConnManager manager = client.getManager();

        client.destroy();
        manager.release(); // a second release does nothing

        assertNull(manager.getSession());
        // Polls for up to 5 s until the server sees no clients.
        long end = System.currentTimeMillis() + 5000;
        while (server.clientCount() > 0 && System.currentTimeMillis() < end) {
            pass(20);
        }
        pass(600); // longer than the first reconnect delay
        // Still zero after the extra wait, so destroy left no reconnect running.
        assertEquals(0, server.clientCount());
    }

    @Test
    public void statesAreQueriedAndObserversHearEachChange() throws Exception {
        newClient();
        assertFalse(client.isConnected());
        Recorder registered = new Recorder();
        // Registered after build, beside the recorder added through the builder.
        client.registerConnStateObserver(registered);

        JSONObject login = startAndLogin(42);

        assertTrue(client.isConnected());
        assertEquals(42, client.getInfoConfig().uid);
        assertEquals(server.address(), client.getActiveAtom());
        assertTrue(client.getSubscriptions().isEmpty());
        // isSameGroup is true for the login response itself and false for an object whose gid
        // differs.
        assertTrue(client.isSameGroup(login));
        assertFalse(client.isSameGroup(new JSONObject().put("gid", "other")));
        assertTrue(registered.await("onLoginSuccess 42", 1));
        // containsAll ignores order and any other events, such as rtt.
        assertTrue(recorder.events.containsAll(java.util.Arrays.asList(
                "onConnectSuccess " + server.address(), "onLoginStart", "handshake true", "onLoginSuccess 42")));
        assertTrue(recorder.await("rtt", 1)); // the first heartbeat comes 2 s after login

        client.unregisterConnStateObserver(registered);
        Result stop = new Result();
        client.stop(stop);
        stop.awaitSuccess();
        assertTrue(recorder.await("onLogoutSuccess", 1));
        // Only the builder's recorder hears the logout; the unregistered observer hears nothing
        // more.
        assertFalse(registered.events.contains("onLogoutSuccess"));
    }

    @Test
    public void startFailsWithItsCode() throws Exception {
        // A timeout of 1 lets the silent handshake fail within Result's wait of about 5 s.
        ConnectionTimeoutConfig.HANDSHAKE_TIMEOUT.save(1);
        server.handle(CommandIds.HANDSHAKE, null); // the server stays silent
        newClient();
        Result stop = new Result();
        client.stop(stop);
        assertEquals(1004, stop.awaitFail()); // nothing to log out of before a start

        Result result = new Result();
        client.start(Uid.of(42), result);
        // With no handshake answer, start fails with code 2003.
        assertEquals(2003, result.awaitFail());
    }

    /** Lets time pass on the wall clock and on Robolectric's SystemClock, which the backoffs read. */
    static void pass(long ms) throws InterruptedException {
        Thread.sleep(ms);
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /** Waits for one ResultCallback answer. */
    static class Result implements ResultCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Stays -2 until a callback arrives, then holds 0 for success or the fail code.
         */
        volatile int code = -2;
        /**
         * Set only by onSuccess. The latch countdown after the write makes it visible to the
         * waiting thread.
         */
        volatile JSONObject json;

        @Override
        public void onFail(int code, Throwable throwable, JSONObject responseJson) {
            this.code = code;
            done.countDown();
        }

        @Override
        public void onSuccess(JSONObject responseJson) {
            this.code = 0;
            this.json = responseJson;
            done.countDown();
        }

        /**
         * awaitFail returns whichever code arrived, so asserting 0 turns a failure answer into a
         * test failure that shows its code.
         */
        JSONObject awaitSuccess() throws InterruptedException {
            assertEquals(0, awaitFail());
            return json;
        }

        int awaitFail() throws InterruptedException {
            // At most 250 rounds of 20 ms, about 5 s on both clocks. The loop stops early once the
            // latch is down.
            for (int i = 0; i < 250 && done.getCount() > 0; i++) {
                pass(20);
            }
            assertEquals("no answer", 0, done.getCount());
            return code;
        }
    }

    /** Notes the connection events it hears. */
    static class Recorder implements ConnectionListener {
        /**
         * Copy-on-write because the client's threads add events while the test thread counts them.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        /**
         * Counts exact matches of event, polling every 20 ms for up to 5 s of wall time. Returns
         * false instead of failing, so callers choose the message.
         */
        boolean await(String event, int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (Collections.frequency(events, event) < count) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                pass(20);
            }
            return true;
        }

        @Override public void onShutdown() { events.add("onShutdown"); }
        @Override public void onLoginSuccess(long uid) { events.add("onLoginSuccess " + uid); }
        /**
         * Methods with empty bodies record nothing, so tests cannot wait on those events.
         */
        @Override public void onPacketReceived(InkeProtocol packet) { }
        @Override public void onConnecting(ServerAddress address, long time) { }
        @Override public void onExceptionCaught(Throwable cause) { }
        @Override public void onConnectFailed(Throwable cause, long time) { events.add("onConnectFailed"); }
        @Override public void onChannelInActive() { events.add("onChannelInActive"); }
        @Override public void onConnectSuccess(ServerAddress address, long time) { events.add("onConnectSuccess " + address); }
        @Override public void onLoginStart() { events.add("onLoginStart"); }
        @Override public void onLogoutSuccess() { events.add("onLogoutSuccess"); }
        @Override public void onLogoutStart() { }

        @Override
        public void onUserEvent(Object event) {
            // Only handshake results, noted by their success flag, and RTT events are recorded;
            // other user events are ignored.
            if (event instanceof HandshakeResult) {
                events.add("handshake " + ((HandshakeResult) event).success);
            } else if (event instanceof RttEvent) {
                events.add("rtt");
            }
        }
    }
}
