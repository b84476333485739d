/*
 * Exercises the inke_env method channel: its read-only queries, a switchEnv from production to
 * beta, and the calls the plugin sends back to Dart around that switch. callsToDart returns the
 * plugin-to-Dart calls in order. This lets the test check that the intending call carries both
 * environments before the finished call carries only the new one. After the engine is destroyed, a
 * switch made through NetworkInitializer must add no recorded call.
 */
package app.brilerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quavatro.ingkee.ikenv.environment.IKEnvironment;

import env.NetworkInitializer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrileRelPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void envChannelAnswersAndSwitchCallsBackToDartOnce() {
        FlutterEngine engine = new FlutterEngine(app);
        BinaryMessenger dart = engine.getDartExecutor();
        assertEquals("production", dart.callMethod("inke_env", "getDefaultEnv", null).result());
        // Three environments are offered; only their count is checked.
        assertEquals(3, ((List<?>) dart.callMethod("inke_env", "supportEnvList", null).result()).size());
        assertEquals(Map.of(), dart.callMethod("inke_env", "getCurrentEnvConfig", null).result());
        assertEquals("production", dart.callMethod("inke_env", "getCurrentEnv", null).result());

        assertEquals(true, dart.callMethod("inke_env", "switchEnv", Map.of("env", "beta")).result());

        List<BinaryMessenger.SentCall> calls = dart.callsToDart("inke_env");
        assertEquals(2, calls.size());
        assertEquals("invokeOnIntendingCallbacks", calls.get(0).method);
        assertEquals(Map.of("currentEnv", "production", "upcomingEnv", "beta"), calls.get(0).arguments);
        assertEquals("invokeOnFinishedCallbacks", calls.get(1).method);
        assertEquals(Map.of("currentEnv", "beta"), calls.get(1).arguments);
        assertEquals("beta", dart.callMethod("inke_env", "getCurrentEnv", null).result());
        // switchEnv without an env argument answers with an error rather than a result.
        assertTrue(dart.callMethod("inke_env", "switchEnv", Map.of()).isError());

        // Detached, the plugin's listener stays registered and a later switch tells no one.
        engine.destroy();
        // Switches directly, not over the channel, so only the plugin's registered listener could
        // produce a call to Dart.
        NetworkInitializer.switchEnv(IKEnvironment.get("production"));
        assertEquals(2, dart.callsToDart("inke_env").size());
    }
}
