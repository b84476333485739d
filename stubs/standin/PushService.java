// Stand-in for the push server's unregister endpoints, which cannot be had here: routes on an
// HttpStandIn.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * POST DEVICE_PATH / USER_PATH with a JSON body holding smid and appid (USER_PATH also uid): the
 * device or user is recorded as unregistered and dm_error 0 returned; a missing field gives
 * dm_error 1.
 */
public class PushService {
    public static final String DEVICE_PATH = "/push/device/unregister";
    public static final String USER_PATH = "/push/user/unregister";

    public final List<JsonObject> unregistered = new CopyOnWriteArrayList<>();
    private final HttpStandIn server;

    public PushService(HttpStandIn server) {
        this.server = server;
        server.route("POST", DEVICE_PATH, req -> unregister(req, false))
                .route("POST", USER_PATH, req -> unregister(req, true));
    }

    public String deviceUrl() {
        return server.url(DEVICE_PATH);
    }

    public String userUrl() {
        return server.url(USER_PATH);
    }

    private MockResponse unregister(RecordedRequest req, boolean user) {
        JsonObject body = JsonParser.parseString(req.getBody().readUtf8()).getAsJsonObject();
        JsonObject reply = new JsonObject();
        boolean ok = body.has("smid") && body.has("appid") && (!user || body.has("uid"));
        if (ok) {
            unregistered.add(body);
        }
        reply.addProperty("dm_error", ok ? 0 : 1);
        return HttpStandIn.json(reply);
    }
}
