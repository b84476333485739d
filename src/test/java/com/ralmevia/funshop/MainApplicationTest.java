/*
 * Checks what MainApplication.onCreate sets up and how later code reaches it: the logger path, a
 * Flutter engine cached as "cache_engine", one fetch of the service-info directory, push
 * observers, and plugins answering on each method channel. The HTTP and TCP servers from
 * StartExample.standIns are up before the first application is created. The engine, push facade
 * and SDK initializer persist across the class's tests, so each test reuses what the first start
 * built.
 */
package com.ralmevia.funshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import app.cache.IpManager;
import app.crypto3.RsaKeyStore;
import app.push.PushFacade;
import app.pushutil.PushUtils;
import callback.Callback;
import com.quavatro.ingkee.logger.IKLog;
import com.wellara.luban.comm.api.LuBanComm;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger.MethodReply;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import push.PushInitializer;
import sdk.startup.SdkInitializer;
import standin.ServiceInfoService;

/**
 * The app as Robolectric starts it from the manifest: MainApplication in the JVM named after the
 * package (stubs/bin/java), with the stand-ins of StartExample. Robolectric makes a new application
 * for each test while the SDK's singletons stay, as in one process.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    /**
     * Robolectric builds the application from the manifest, so the cast holds only if the manifest
     * names MainApplication.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void standIns() throws Exception {
        // Must precede any application, because onCreate starts fetching from the HTTP server
        // straight away.
        StartExample.standIns();
    }

    @Test
    public void startsInTheMainProcessOnly() throws Exception {
        // The logger writes under the application's files directory.
        assertEquals(app.getFilesDir() + "/funshop_log", IKLog.getLoggerConfig().logPath);
        FlutterEngine engine = FlutterEngineCache.getInstance().get("cache_engine");
        assertNotNull(engine);
        // The SDK modules came up once: the service-info directory was fetched from the env's address.
        StartExample.awaitServiceInfo();
        // The count covers every request on the shared server, including those from applications
        // created by earlier tests in this JVM.
        assertEquals(1, requests(ServiceInfoService.PATH));
        // Kept to compare after the second onCreate below.
        int listeners = PushFacade.getInstance().getObservers().size();
        assertTrue(listeners > 0);

        // Forcing the cached process check to false makes onCreate take its non-main branch. The
        // finally resets it to null so later checks work it out again.
        PushUtils.mainProcessCache = false; // as in a push process
        try {
            new MainApplication().onCreate();
        } finally {
            PushUtils.mainProcessCache = null;
        }
        // The same engine and the same observer count show that the non-main onCreate built and
        // registered nothing.
        assertSame(engine, FlutterEngineCache.getInstance().get("cache_engine"));
        assertEquals(listeners, PushFacade.getInstance().getObservers().size());
    }

    @Test
    public void mainActivityShowsWithTheCachedEngine() {
        FlutterEngine engine = FlutterEngineCache.getInstance().get("cache_engine");
        // setup drives the activity through create, start and resume.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity hands out the cached engine instead of building its own.
        assertSame(engine, activity.get().provideFlutterEngine(activity.get()));
        activity.destroy();
        // Destroying the activity must leave the shared engine alive for the next one.
        assertFalse(engine.isDestroyed());
    }

    @Test
    public void everyChannelAnswersThroughTheRegisteredPlugins() {
        // Each channel maps to a method it is expected to answer; most answer getPlatformVersion.
        Map<String, String> calls = new HashMap<>();
        for (String channel : List.of("inke_atom", "inke_data_analytics", "inke_aop_data_analytics", "inke_env",
                "inke_log", "inke_upgrade", "inke_uploader", "luban_launcher", "inke_log_uploader")) {
            calls.put(channel, "getPlatformVersion");
        }
        calls.put("inke_channelinfo", "getChannelInfoCc");
        calls.put("flutter_security_tool", "securityPhone");
        calls.put("inke_push_with_uploader", "connect");
        DartExecutor dart = FlutterEngineCache.getInstance().get("cache_engine").getDartExecutor();
        List<String> silent = new ArrayList<>();
        calls.forEach((channel, method) -> {
            // The same string argument goes to every channel. The looper is idled before checking,
            // so handlers that reply on the main thread have run.
            MethodReply reply = dart.callMethod(channel, method, "13812345678");
            ShadowLooper.idleMainLooper();
            // Failing channels are collected so one assertion lists them all.
            if (!reply.isSuccess()) {
                silent.add(channel);
            }
        });
        assertEquals(List.of(), silent);
        // The two event channels must each have a stream handler registered.
        assertTrue(dart.hasStreamHandler("inke_uploader_event") && dart.hasStreamHandler("inke_log_uploader_url"));
    }

    @Test
    public void lubanLauncherInitBringsUpTheLongConnection() throws Exception {
        StartExample.awaitServiceInfo();
        // Storing the TCP server's public key lets the connection handshake go ahead.
        new RsaKeyStore(SdkInitializer.getInstance().context).saveKey(StartExample.server.publicKey());
        DartExecutor dart = FlutterEngineCache.getInstance().get("cache_engine").getDartExecutor();
        // An empty channel list gets the reply false.
        assertEquals(false, dart.callMethod("luban_launcher", "init", Map.of("channels", List.of())).result());

        Map<String, Object> noImportance = new HashMap<>(Map.of("groupId", "im", "groupName", "Messages",
                "channelId", "chat", "channelName", "Chat"));
        // Map.of rejects null values, so the null importance is put into a HashMap.
        noImportance.put("importance", null);
        Map<String, Object> high = Map.of("groupId", "im", "groupName", "Messages",
                "channelId", "calls", "channelName", "Calls", "importance", 4);
        assertEquals(true, dart.callMethod("luban_launcher", "init", Map.of("channels", List.of(noImportance, high))).result());
        // The SDK keeps the application it was started with, the first of this class's tests.
        NotificationManager notifications = SdkInitializer.getInstance().context.getSystemService(NotificationManager.class);
        // A missing importance falls back to IMPORTANCE_DEFAULT, while the explicit 4 is kept as
        // given.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("chat").getImportance());
        assertEquals(4, notifications.getNotificationChannel("calls").getImportance());

        // The config fetched from the stand-in names the TCP stand-in: a user's start logs in there.
        StartExample.until(() -> IpManager.loadHosts() != null && !IpManager.loadHosts().isEmpty());
        // The start callback's code and message are joined as "code message", and until waits for
        // them to arrive.
        AtomicReference<String> login = new AtomicReference<>();
        LuBanComm.getInstance().start(42, (code, msg, json) -> login.set(code + " " + msg));
        StartExample.until(() -> login.get() != null);
        // Code 0 with the server's success message means the login went through.
        assertEquals("0 成功", login.get());
        assertTrue(LuBanComm.getInstance().isAvailable());
    }

    @Test
    public void appTokenAndCallbackReachPush() {
        Callback<String> callback = result -> { };
        // Both setters pass their values on to PushInitializer's static fields.
        SdkInitializer.getInstance().setAppToken("token-1");
        SdkInitializer.getInstance().setCallback(callback);
        assertEquals("token-1", PushInitializer.appToken);
        assertSame(callback, PushInitializer.callback);
    }

    private static int requests(String path) {
        // A prefix match, so requests with query strings on the path still count.
        return (int) StartExample.http.requests().stream().filter(r -> r.getPath().startsWith(path)).count();
    }
}
