// Stand-in for the log-fetch service behind the log uploader's status and result URLs, which cannot
// be had here: routes on an HttpStandIn. The token POST and the PUT of the zipped logs go to the
// UploadService it is given, the same upload as any other file.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Status query: POST STATUS_PATH {app_name} answers {dm_error 0, data: {status}}, status 1 while a
 * fetch of that app's logs is wanted (see {@link #requestLogs}), else 0. Result: POST RESULT_PATH
 * {app_name, result: {url}} ends the wanted fetch when url names a file the UploadService stores,
 * and records it; an unknown url, or no fetch wanted, gives dm_error 1. No app_name: dm_error 1.
 */
public class LogFetchService {

    public static final String STATUS_PATH = "/log/status";
    public static final String RESULT_PATH = "/log/result";

    private final HttpStandIn server;
    private final UploadService upload;
    private final Set<String> wanted = ConcurrentHashMap.newKeySet();
    private final Map<String, String> fetched = new ConcurrentHashMap<>();

    public LogFetchService(HttpStandIn server, UploadService upload) {
        this.server = server;
        this.upload = upload;
        server.route("POST", STATUS_PATH, this::status)
                .route("POST", RESULT_PATH, this::result);
    }

    public String statusUrl() {
        return server.url(STATUS_PATH);
    }

    public String resultUrl() {
        return server.url(RESULT_PATH);
    }

    /** Asks the app named appName for its logs at its next status query. */
    public void requestLogs(String appName) {
        wanted.add(appName);
    }

    /** The url an app confirmed for its fetched logs, or null. */
    public String fetched(String appName) {
        return fetched.get(appName);
    }

    private MockResponse status(RecordedRequest request) {
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        if (!body.has("app_name")) {
            return reply(1, "app_name is required", null);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("status", wanted.contains(body.get("app_name").getAsString()) ? 1 : 0);
        return reply(0, "", data);
    }

    private MockResponse result(RecordedRequest request) {
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        if (!body.has("app_name") || !body.has("result")) {
            return reply(1, "app_name and result are required", null);
        }
        String app = body.get("app_name").getAsString();
        String url = body.getAsJsonObject("result").get("url").getAsString();
        if (!wanted.contains(app) || upload.file(url) == null) {
            return reply(1, "no such fetch: " + app + " " + url, null);
        }
        wanted.remove(app);
        fetched.put(app, url);
        return reply(0, "", null);
    }

    private static MockResponse reply(int error, String message, Object data) {
        Map<String, Object> body = new HashMap<>();
        body.put("dm_error", error);
        body.put("error_msg", message);
        if (data != null) {
            body.put("data", data);
        }
        return HttpStandIn.json(body);
    }
}
