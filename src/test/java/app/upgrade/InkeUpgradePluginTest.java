package app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InkeUpgradePluginTest {

    @Test
    public void answersPlatformVersionOnly() {
        // A new engine on the test application; its Dart executor makes the channel calls.
        BinaryMessenger dart = new FlutterEngine(RuntimeEnvironment.getApplication()).getDartExecutor();
        assertEquals("Android 15", dart.callMethod("inke_upgrade", "getPlatformVersion", null).result());
        // Only getPlatformVersion is answered; other methods report not implemented.
        assertTrue(dart.callMethod("inke_upgrade", "checkUpgrade", null).isNotImplemented());
    }
}
