package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import app.push.core.PushListenerManager;
import app.push.core.PushUtils;
import app.push.observer.PushConnStateObserver;
import app.push3.PushLoader;
import com.wellara.luban.comm.protocol.VendorPushPlugin;
import com.wellara.luban.comm.push.platform.inke.InkePushDispatcher;
import com.wellara.luban.comm.push.utils.BuildProps;
import callback.ResultListener;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import notify.NotificationHandler;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import standin.HttpStandIn;
import standin.PushService;
import vendorpush.StandInPushPlugin;

/** Push delivery on the device: pass-through, notifications, their click, registration, ROM detection. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushDeliveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> clicked = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Records task ids so each test can see which receiver callback a push reached.
        PushFacade.getInstance().addObserver(new PushReceiver() {
            @Override
            public boolean onMessage(Context context, int code, JSONObject msg) {
                messages.add(msg.optString("taskid"));
                return false;
            }

            @Override
            public void onMessageClicked(Context context, int code, JSONObject msg) {
                clicked.add(msg.optString("taskid"));
            }

            @Override
            public void onRegisterResult(Context context, int code, String msg) {
            }
        });
    }

    @After
    public void tearDown() {
        // The facade is one instance per process, so receivers would pile up across tests without
        // this.
        PushFacade.getInstance().getObservers().clear();
    }

    /**
     * Fakes the running-process list with just this app's process at the given importance.
     * PushLoader reads that to choose between pass-through and a notification.
     */
    private void appIn(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        info.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    /**
     * Builds a push whose body holds the channel id, a payload repeating the task id, and an alert
     * title and body for the notification.
     */
    private static JSONObject push(String taskId, String channelId) throws Exception {
        return new JSONObject().put("taskid", taskId).put("agg_type", "a1").put("body", new JSONObject()
                .put("channel_id", channelId)
                .put("payload", new JSONObject().put("taskid", taskId).toString())
                .put("aps", new JSONObject().put("alert", new JSONObject().put("title", "Hi").put("body", "there"))));
    }

    @Test
    public void foregroundPushPassesThroughToReceiversOncePerTask() throws Exception {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        PushLoader loader = new PushLoader(app);

        loader.onJsonMessage(push("f1", "push_ch"));
        // The same task id again is dropped, so f1 is handed on only once.
        loader.onJsonMessage(push("f1", "push_ch"));
        loader.onJsonMessage(push("f2", "push_ch"));
        // Delivery to receivers is posted to the main looper, so it must be run before checking.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("f1", "f2"), clicked);
        // A foreground push never posts a notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void backgroundPushShowsNotificationWhoseTapOpensTheDispatcher() throws Exception {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel must exist so the notification can be posted on push_ch.
        manager.createNotificationChannel(new NotificationChannel("push_ch", "Push", NotificationManager.IMPORTANCE_DEFAULT));

        new PushLoader(app).onJsonMessage(push("b1", "push_ch"));

        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("push_ch", notification.getChannelId());
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("there", notification.extras.getString(Notification.EXTRA_TEXT));
        // Posting the notification reaches no receiver, and nothing counts as clicked until it is
        // tapped.
        assertTrue(clicked.isEmpty());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InkePushDispatcher.class.getName(), tap.getComponent().getClassName());
        // Starting the dispatcher with the saved tap intent stands for the user tapping. It hands
        // the message to onMessage, opens the main activity and finishes.
        InkePushDispatcher dispatcher = Robolectric.buildActivity(InkePushDispatcher.class, tap).create().get();
        assertEquals(List.of("b1"), messages);
        Intent started = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals("com.ralmevia.funshop.MainActivity", started.getComponent().getClassName());
        assertTrue(dispatcher.isFinishing());
    }

    @Test
    public void pushListenerManagerKeepsThePushAndRelaunchesTheApp() throws Exception {
        PushListenerManager manager = PushListenerManager.getInstance();
        manager.registerListener();
        // While buffering is on, incoming pushes are kept as pending messages. The 60 ms idle lets
        // the posted dispatch work run first.
        manager.setBuffering(true);

        NotificationHandler.dispatch(app, PushLoader.INKE_CHANNEL_TYPE, "{\"taskid\":\"r1\"}");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        manager.setBuffering(false);

        assertEquals("r1", manager.getPendingMessages().get(0).optString("taskid"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ralmevia.funshop.MainActivity", started.getComponent().getClassName());
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aNewNotificationOpensWithItsOwnData() {
        PushUtils.showNotification(app, "first", "Hi", "there");
        PushUtils.showNotification(app, "second", "Hi", "there");

        // Both notifications use id 123, so the second replaces the first, and its content intent
        // must carry "second" instead of the first call's extras.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123);
        assertEquals("second", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("data"));
    }

    @Test
    public void registrationReachesTheVendorPluginAndTheServer() throws Exception {
        HttpStandIn http = new HttpStandIn();
        PushService service = new PushService(http);
        PushConnStateObserver connection = new PushConnStateObserver();
        PushFacade facade = PushFacade.getInstance();
        facade.init(app, connection, new TestConfig(service));
        assertTrue(StandInPushPlugin.initialized);

        facade.registerByDeviceId();
        assertTrue(StandInPushPlugin.deviceRegistered);
        // This value is above Integer.MAX_VALUE (2147483647), so it must travel as a long all the
        // way to the request body.
        long uid = 3_000_000_001L;
        facade.registerWhenLogin(uid);
        assertEquals(Collections.singleton(uid), StandInPushPlugin.uids);
        // Logging in adds one observer to the connection, and logging out removes it.
        assertEquals(1, connection.observers.countObservers());

        facade.unRegisterWhenLogout(uid);
        assertTrue(StandInPushPlugin.uids.isEmpty());
        assertEquals(0, connection.observers.countObservers());
        facade.unRegisterByDeviceId();
        assertFalse(StandInPushPlugin.deviceRegistered);
        // The unregister requests go out asynchronously, so this waits up to 5 s for both bodies.
        for (int i = 0; i < 250 && service.unregistered.size() < 2; i++) {
            Thread.sleep(20);
        }
        http.close();
        assertEquals(2, service.unregistered.size());
        // Only the user unregistration body carries a uid, and it must match the logged-out one.
        // Both bodies carry the smid from the config.
        assertEquals(uid, service.unregistered.stream().filter(b -> b.has("uid")).findFirst().get().get("uid").getAsLong());
        assertTrue(service.unregistered.stream().allMatch(b -> "smid-1".equals(b.get("smid").getAsString())));
    }

    @Test
    public void romIsDetectedFromTheVendorPropertyElseAndroid() {
        Pair<String, String> android = BuildProps.getRomAndVersion();
        assertEquals("ANDROID", android.first);
        // Clears the property cache so the override is read instead of the value cached by the
        // first lookup.
        BuildProps.propertyCache.clear();
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");

        Pair<String, String> miui = BuildProps.getRomAndVersion();
        assertEquals("MIUI", miui.first);
        assertEquals("V12", miui.second);
    }

    static class TestConfig implements PushFacade.PushConfig {
        private final PushService service;

        TestConfig(PushService service) {
            this.service = service;
        }

        @Override
        public List<VendorPushPlugin> getVendorPushPlugins() {
            return PushPluginLoader.getInstance().getPlugins();
        }

        @Override
        public String getRegisterUrl() {
            return service.registerUrl();
        }

        @Override
        public String getDeviceRegisterUrl() {
            return service.deviceRegisterUrl();
        }

        @Override
        public void createNotificationChannel(NotificationManager notificationManager) {
        }

        @Override
        public String getSmid() {
            return "smid-1";
        }

        @Override
        public void getSmidAsync(ResultListener<String> smidConsumer) {
            smidConsumer.accept(getSmid());
        }

        @Override
        public String getAppId() {
            return "funshop";
        }

        @Override
        public Map<String, String> getAtomMap() {
            return Map.of("cv", "1.0");
        }

        @Override
        public boolean isOpenInkePush() {
            return true;
        }
    }
}
