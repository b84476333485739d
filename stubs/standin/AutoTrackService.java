// Stand-in for the auto-track config server behind AutoTrackConfig.configUrl, which cannot be had
// here: routes on an HttpStandIn. GET CONFIG_PATH answers the whitelist of page and click-path
// regexes as {"upload_event":[...], "dm_error":0, "error_msg":""}.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The config is per client: a request without the atom parameter "cv" is refused with dm_error 1
 * and no upload_event.
 */
public class AutoTrackService {

    public static final String CONFIG_PATH = "/autotrack/config";

    private final HttpStandIn server;
    private final List<String> uploadEvents;

    public AutoTrackService(HttpStandIn server, String... uploadEvents) {
        this.server = server;
        this.uploadEvents = new ArrayList<>(Arrays.asList(uploadEvents));
        server.route("GET", CONFIG_PATH, this::config);
    }

    public String configUrl() {
        return server.url(CONFIG_PATH);
    }

    private MockResponse config(RecordedRequest request) {
        Map<String, Object> body = new HashMap<>();
        String cv = request.getRequestUrl().queryParameter("cv");
        if (cv == null || cv.isEmpty()) {
            body.put("dm_error", 1);
            body.put("error_msg", "missing atom parameters");
        } else {
            body.put("dm_error", 0);
            body.put("error_msg", "");
            body.put("upload_event", uploadEvents);
        }
        return HttpStandIn.json(body);
    }
}
