// Stand-in for the push server's register endpoints (service-info keys PUSH_REGISTER_URL and
// PUSH_DEVICE_REGISTER_URL), which cannot be had here: routes on an HttpStandIn.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * POST REGISTER_PATH (a user) / DEVICE_REGISTER_PATH (the device) with a JSON body whose "action"
 * says what to do. "unregister" with smid and appid (REGISTER_PATH also uid): the body is recorded
 * as unregistered and dm_error 0 returned; a missing field or another action gives dm_error 1.
 */
public class PushService {
    public static final String REGISTER_PATH = "/api/v2/push/register";
    public static final String DEVICE_REGISTER_PATH = "/api/v2/push/device/register";

    public final List<JsonObject> unregistered = new CopyOnWriteArrayList<>();
    private final HttpStandIn server;

    public PushService(HttpStandIn server) {
        this.server = server;
        server.route("POST", REGISTER_PATH, req -> answer(req, true))
                .route("POST", DEVICE_REGISTER_PATH, req -> answer(req, false));
    }

    public String registerUrl() {
        return server.url(REGISTER_PATH);
    }

    public String deviceRegisterUrl() {
        return server.url(DEVICE_REGISTER_PATH);
    }

    private MockResponse answer(RecordedRequest req, boolean user) {
        JsonObject body = JsonParser.parseString(req.getBody().readUtf8()).getAsJsonObject();
        String action = body.has("action") ? body.get("action").getAsString() : "";
        boolean ok = action.equals("unregister")
                && body.has("smid") && body.has("appid") && (!user || body.has("uid"));
        if (ok) {
            unregistered.add(body);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("dm_error", ok ? 0 : 1);
        return HttpStandIn.json(reply);
    }
}
