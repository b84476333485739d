package com.ralmevia.funshop;

import android.app.Application;

import app.crypto3.RsaKeyStore;
import app.serviceinfo.ServiceInfoManager;
import com.syvoria.utils.iklifecycle.IKLifecycleInitializer;
import com.wellara.luban.comm.api.LuBanComm;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import standin.ConnConfigService;
import standin.HttpStandIn;
import standin.InkeConnServer;
import standin.ServiceInfoService;

/**
 * The README's start command: {@code mvn -B -ntp test -Dtest=StartExample}. Robolectric starts the app
 * as Android would, in a JVM named after the package: MainApplication.onCreate, then MainActivity.
 * The HTTP stand-in listens at the manifest's production address (127.0.0.1:18080), and its
 * connection config names the TCP stand-in. The example then does the Dart side's part: it calls
 * luban_launcher init with a channel list and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    static HttpStandIn http;
    static InkeConnServer server;

    /** The stand-ins are up before Robolectric creates the application. */
    @BeforeClass
    public static void standIns() throws Exception {
        // Port 0 takes any free port; the connection config below names the port actually used.
        server = new InkeConnServer().start(0);
        // The port is fixed to match the address in the manifest.
        http = new HttpStandIn(18080);
        new ServiceInfoService(http);
        // The TCP server has to be started first, because its port is needed here.
        new ConnConfigService(http).server("127.0.0.1", server.address().port);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The lifecycle provider is set up before MainActivity starts.
        Robolectric.setupContentProvider(IKLifecycleInitializer.class, "com.ralmevia.funshop.iklifecycle");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The connection config URL comes from the service-info directory, so init has to wait for
        // it.
        awaitServiceInfo();
        // The TCP stand-in has its own RSA keys: the app holds its public key, as after an earlier handshake.
        new RsaKeyStore(app).saveKey(server.publicKey());

        DartExecutor dart = FlutterEngineCache.getInstance().get("cache_engine").getDartExecutor();
        Object reply = dart.callMethod("luban_launcher", "init", Map.of("channels", List.of(
                Map.of("groupId", "im", "groupName", "Messages", "channelId", "chat", "channelName", "Chat")))).result();
        // The reply is only printed; this example asserts nothing.
        System.out.println("luban_launcher init -> " + reply);
    }

    /** The service-info directory, which names the connection config, is fetched at start. */
    static void awaitServiceInfo() throws InterruptedException {
        // The URL stays empty until the directory has been fetched.
        until(() -> !ServiceInfoManager.getInstance().getUrlForKey(LuBanComm.CONN_CONFIG_URL_KEY).isEmpty());
    }

    /** Runs the main looper until done, 20 s at most. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 20 ms give 20 s. On timeout it returns silently, and the caller's
        // assertion reports the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Work posted to the main looper runs between checks, including the callbacks being
            // waited for.
            ShadowLooper.idleMainLooper();
        }
    }
}
