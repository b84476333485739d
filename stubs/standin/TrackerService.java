// Stand-in for the event-tracking collector behind the tracker's upload URL, which cannot be had
// here: routes on an HttpStandIn. POST UPLOAD_PATH takes a gzipped body of JSON lines (one record a
// line) with md_priority 1..3 in the query, keeps the records and answers {"dm_error":0}.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A body that is not gzip, a line that is not a JSON object, or a missing/unknown md_priority
 * refuses the whole upload with dm_error 1 and keeps nothing.
 */
public class TrackerService {

    public static final String UPLOAD_PATH = "/tracker/upload";

    /** One stored record and the priority it came with. */
    public static final class Record {
        public final String priority;
        public final JsonObject data;

        Record(String priority, JsonObject data) {
            this.priority = priority;
            this.data = data;
        }
    }

    private final HttpStandIn server;
    private final List<Record> records = new CopyOnWriteArrayList<>();

    public TrackerService(HttpStandIn server) {
        this.server = server;
        server.route("POST", UPLOAD_PATH, this::upload);
    }

    public String uploadUrl() {
        return server.url(UPLOAD_PATH);
    }

    /** Every record received so far, in order. */
    public List<Record> records() {
        return records;
    }

    private MockResponse upload(RecordedRequest request) {
        String priority = request.getRequestUrl().queryParameter("md_priority");
        if (!Arrays.asList("1", "2", "3").contains(priority)) {
            return reply(1, "md_priority must be 1, 2 or 3");
        }
        List<Record> received = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(request.getBody().inputStream()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                JsonElement element = JsonParser.parseString(line);
                if (!element.isJsonObject()) {
                    return reply(1, "not a JSON object: " + line);
                }
                received.add(new Record(priority, element.getAsJsonObject()));
            }
        } catch (Exception e) {
            return reply(1, "bad body: " + e);
        }
        records.addAll(received);
        return reply(0, "");
    }

    private static MockResponse reply(int dmError, String message) {
        Map<String, Object> body = new HashMap<>();
        body.put("dm_error", dmError);
        body.put("error_msg", message);
        return HttpStandIn.json(body);
    }
}
