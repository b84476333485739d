package com.wellara.luban.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import address.ServerAddress;
import app.cache.ConnectionTimeoutConfig;
import app.cache.IpManager;
import app.config.ConfigurationManager;
import app.connection.InkeProtocol;
import app.crypto3.RsaKeyStore;
import app.protocol.CommandIds;
import client.ConnectClient;
import com.wellara.luban.comm.api.center.ConnStateCenter;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import connection.ResultCallback;
import inke.analytics.dispatch.JsonListenerRegistry;
import inke.analytics.dispatch.MsgListenerRegistry;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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

/** The long connection's listeners against the TCP stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuBanCommTest {
    private Context context;
    private InkeConnServer server;
    private ConnectClient client;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ConfigurationManager.getInstance().setContext(context);
        ConnectionTimeoutConfig.HANDSHAKE_TIMEOUT.save(10);
        server = new InkeConnServer().start(0);
        // The stand-in cannot read the app's built-in RSA key: the client holds the server's key.
        new RsaKeyStore(context).saveKey(server.publicKey());
    }

    @After
    public void tearDown() {
        if (client != null) {
            client.destroy();
        }
        server.stop();
    }

    @Test
    public void messageFilteredAndStateListenersHearTheServer() throws Exception {
        MsgListenerRegistry filtered = new MsgListenerRegistry();
        JsonListenerRegistry plain = new JsonListenerRegistry();
        ConnStateCenter states = new ConnStateCenter();
        filtered.addFilter("live", "chat", msg -> heard.add("chat " + msg.optJSONArray("ms")));
        filtered.addFilter("other", "*", msg -> heard.add("other"));
        plain.addListener(msg -> heard.add("plain " + msg.optJSONArray("ms").length()));
        states.addConnStateListener(new IConnStateListener() {
            @Override
            public void onLogin(long uid) {
                heard.add("login " + uid);
            }

            @Override
            public void onLogout() {
                heard.add("logout");
            }
        });
        client = new ConnectClient.Builder(context).setParamsSupplier(JSONObject::new)
                .addObserver(states).addObserver(filtered).addObserver(plain).build();
        IpManager.saveHosts(Collections.singletonList(server.address()));
        Answer start = new Answer();
        client.start(Uid.of(42), start);
        start.await();

        InkeProtocol push = new InkeProtocol();
        push.cmd = CommandIds.BUSINESS_CMD;
        push.seq = UInt16.fromInt(7);
        push.uid = UInt32.fromLong(42);
        push.session = UInt32.fromLong(0);
        push.body = "{\"b\":{\"ev\":\"live\"},\"ms\":[{\"tp\":\"gift\"},{\"tp\":\"chat\"}]}".getBytes(StandardCharsets.UTF_8);
        server.sessions().get(0).send(push);
        awaitHeard(3);
        Answer stop = new Answer();
        client.stop(stop);
        stop.await();
        awaitHeard(4);

        assertEquals("[login 42, chat [{\"tp\":\"chat\"}], plain 2, logout]", heard.toString());
    }

    private void awaitHeard(int count) throws InterruptedException {
        for (int i = 0; i < 250 && heard.size() < count; i++) {
            pass(20);
        }
    }

    static void pass(long ms) throws InterruptedException {
        Thread.sleep(ms);
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /** Waits for one successful ResultCallback answer. */
    static class Answer implements ResultCallback {
        volatile int code = -2;

        @Override
        public void onFail(int code, Throwable throwable, JSONObject json) {
            this.code = code;
        }

        @Override
        public void onSuccess(JSONObject json) {
            this.code = 0;
        }

        void await() throws InterruptedException {
            for (int i = 0; i < 250 && code == -2; i++) {
                pass(20);
            }
            assertEquals(0, code);
        }
    }
}
