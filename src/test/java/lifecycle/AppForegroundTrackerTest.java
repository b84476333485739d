/*
 * Checks under Robolectric that setting up the lifecycle content provider alone binds the tracker
 * singleton to the application, and that a registered listener then hears every activity start and
 * stop. In the expected list, the leading "bg" is heard before any activity starts. Then the first
 * start, the second start and the stop of the first each give "fg". The stop of the last started
 * activity gives the final "bg".
 */
package lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.syvoria.utils.iklifecycle.IKLifecycleInitializer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppForegroundTrackerTest {

    @Test
    public void providerStartsTrackingAndListenersHearEachStartAndStop() {
        // The platform creates the manifest's providers before Application.onCreate.
        Robolectric.setupContentProvider(IKLifecycleInitializer.class, "com.ralmevia.funshop.iklifecycle");
        AppForegroundTracker tracker = AppForegroundTracker.getInstance();
        // Nothing in the test hands the tracker the application, so this proves the provider's
        // setup did it.
        assertSame(RuntimeEnvironment.getApplication(), tracker.application);

        List<String> heard = new ArrayList<>();
        tracker.addListener(new ForegroundListener() {
            public void onForeground() { heard.add("fg"); }
            public void onBackground() { heard.add("bg"); }
        });
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        assertFalse(tracker.isInBackground());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        // The most recently started activity is reported as current, not the first.
        assertEquals(second.get(), tracker.getCurrentActivity());
        first.stop();
        // One activity is still started after the first stops, so the app stays in the foreground.
        assertFalse(tracker.isInBackground());
        second.stop();
        assertTrue(tracker.isInBackground());
        assertEquals(List.of("bg", "fg", "fg", "fg", "bg"), heard);
    }
}
