package app.serviceinfo;

import static com.ralmevia.funshop.StartExample.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.init.AppInitializer;

import com.wellara.core.network.IKNetworkManager;

import env.NetworkInitializer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.HttpStandIn;
import standin.ServiceInfoService;
import updater.ServiceInfoUpdater;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpStandIn server;
    private ServiceInfoService service;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new HttpStandIn();
        service = new ServiceInfoService(server);
        HttpUrl url = HttpUrl.get(server.url("/"));
        // Only scheme, host and port are kept; the path from server.url is dropped.
        base = "http://" + url.host() + ":" + url.port();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void appInitializerFetchesCachesAndAnswersAfterRestartWithServerGone() throws Exception {
        // Setting ikenv_production in the package meta-data makes the local server the production
        // base for the initializers.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ikenv_production", base);
        String push = server.url("/push/v3/register");
        service.put("PUSH_REGISTER_URL", push);
        NetworkInitializer.init(app);
        AppInitializer.init(app);
        String host = HttpUrl.get(base).host().replace('.', '_');
        File main = new File(app.getFilesDir(), "service_info_cache_" + host + "/" + host + ".json");
        until(main::exists);
        assertTrue(main.exists());

        assertEquals(push, ServiceInfoManager.getInstance().getUrlForKey("PUSH_REGISTER_URL"));
        HttpUrl request = server.requests().get(0).getRequestUrl();
        // No cache exists yet, so the first request sends md5 "default".
        assertEquals("default", request.queryParameter("md5"));
        assertEquals("3", request.queryParameter("use_type"));

        // With the server closed, the new manager can only answer from the cached file.
        server.close();
        ServiceInfoManager restarted = new ServiceInfoManager();
        restarted.init(app, base, null);
        assertEquals(push, restarted.getUrlForKey("PUSH_REGISTER_URL"));
        // An unknown key gives the empty string, not null.
        assertEquals("", restarted.getUrlForKey("NO_SUCH_KEY"));
    }

    @Test
    public void unchangedMd5ChangesNothingAndRelativeUrlsJoinTheBase() throws Exception {
        IKNetworkManager.getInstance().init(app);
        service.put("REL", "rel/path");
        // A broken entry is only logged in release mode, even with a '%' in its url.
        ServiceInfoManager.getInstance().setDebug(false);
        // The entry with an empty key is broken, yet both fetches below still report ok.
        service.put("", "rel/a%20b");
        ServiceInfoStorage storage = new ServiceInfoStorage(new File(app.getFilesDir(), "si"), "host.json");
        ServiceInfoCache cache = new ServiceInfoCache(storage, ServiceInfoFetcher.create(base), base);
        List<String> results = new ArrayList<>();
        ServiceInfoUpdater.UpdateCallback callback = new ServiceInfoUpdater.UpdateCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailure(String err) {
                results.add(err);
            }
        };

        cache.fetchLatest(callback);
        until(() -> results.size() == 1);
        // A relative url is joined to the base with one slash.
        assertEquals(base + "/rel/path", cache.getUrlForKey("REL"));
        assertEquals(service.md5(), cache.getCurrentMd5());
        byte[] stored = Files.readAllBytes(storage.mainFile.toPath());

        // The second fetch sends the stored md5; since the data is unchanged, the file bytes must
        // stay identical.
        cache.fetchLatest(callback);
        until(() -> results.size() == 2);
        assertEquals(List.of("ok", "ok"), results);
        assertArrayEquals(stored, Files.readAllBytes(storage.mainFile.toPath()));
        assertEquals(service.md5(), server.requests().get(server.requests().size() - 1).getRequestUrl()
                .queryParameter("md5"));
    }
}
