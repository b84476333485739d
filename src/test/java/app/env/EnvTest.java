/*
 * Checks how EnvironmentConfig picks the current environment and its values from manifest metadata
 * and the CONFIG_PREF_FILE preferences, and how NetworkInitializer switches environment and
 * notifies listeners. The first test switches to QA, checks the listener calls and URL, and reads
 * QA back from a new EnvironmentConfig. The second stores both metadata and preference values for
 * the production token, plus a comma list of config keys. The third makes create throw an Error
 * for an unknown stored environment and for missing beta metadata.
 */
package app.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.quavatro.ingkee.ikenv.environment.IKEnvironment;

import env.NetworkInitializer;
import envlistener.EnvSwitchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnvTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void environmentFromMetaDataSwitchPersistsAndTellsListeners() {
        // With no stored choice the environment is production, and the service URL comes from its
        // metadata.
        EnvironmentConfig fresh = EnvironmentConfig.create(app);
        assertEquals(IKEnvironment.Production, fresh.getCurrentEnvironment());
        assertEquals("http://127.0.0.1:18080", fresh.getCurrentServiceUrl());

        NetworkInitializer.init(app);
        IKEnvironment before = NetworkInitializer.getCurrentEnv();
        List<String> heard = new ArrayList<>();
        NetworkInitializer.addListener(new EnvSwitchListener() {
            @Override
            public void onEnvSwitching(IKEnvironment currentEnv, IKEnvironment upcomingEnv) {
                heard.add(currentEnv + ">" + upcomingEnv);
            }

            @Override
            public void onEnvSwitched(IKEnvironment newEnv) {
                heard.add("now " + newEnv);
            }
        });
        // Listeners hear onEnvSwitching before the change and onEnvSwitched after it.
        NetworkInitializer.switchEnv(IKEnvironment.QA);

        assertEquals(List.of(before + ">qa", "now qa"), heard);
        assertEquals("http://127.0.0.1:18081", NetworkInitializer.getServiceInfoUrl());
        // A freshly created config reads QA back.
        assertEquals(IKEnvironment.QA, EnvironmentConfig.create(app).getCurrentEnvironment());
    }

    @Test
    public void storedSettingsBeatMetaDataAndListedItemsFormTheConfig() {
        // The metadata token is set first, so the stored value below has something to override.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ikenv_production_token", "meta-token");
        // The list ' a, b,,' yields a and b once trimmed and with empty items dropped; b has no
        // stored value, so only a=1 reaches the map.
        app.getSharedPreferences(EnvironmentConfig.CONFIG_PREF_FILE, Context.MODE_PRIVATE).edit()
                .putString("ikenv_production_token", "stored-token")
                .putString("ikenv_production_config", " a, b,,")
                .putString("ikenv_production_a", "1")
                .commit();

        EnvironmentConfig config = EnvironmentConfig.create(app);

        // getDeviceRegisterUrl returns the token setting, and the stored value wins over the
        // metadata.
        assertEquals("stored-token", config.getDeviceRegisterUrl());
        assertEquals(Map.of("a", "1"), config.getEnvConfig());
    }

    @Test
    public void missingBaseUrlOrUnknownStoredEnvIsAnError() {
        app.getSharedPreferences(EnvironmentConfig.CONFIG_PREF_FILE, Context.MODE_PRIVATE).edit()
                .putString(EnvironmentConfig.CURRENT_ENV_KEY, "staging").commit();
        // staging is not a known environment, so creation throws.
        assertThrows(Error.class, () -> EnvironmentConfig.create(app));

        // Clearing the preferences means the next failure can only come from the removed
        // ikenv_beta metadata.
        app.getSharedPreferences(EnvironmentConfig.CONFIG_PREF_FILE, Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("ikenv_beta");
        // A missing beta base URL fails creation even though production is the current
        // environment.
        assertThrows(Error.class, () -> EnvironmentConfig.create(app));
    }
}
