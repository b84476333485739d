// Stand-in for the file-upload service behind the uploader's token URL, which cannot be had here:
// routes on an HttpStandIn. POST TOKEN_PATH grants each requested file a PUT URL on this server and
// the headers the PUT must carry; PUT stores the file once its checks pass.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Token request: query "uid" (required), body {"resource":[{type, length, md5 (Base64 of the raw
 * MD5), task, opt}]}. An unknown type, a missing uid or md5 refuses the whole request with dm_error
 * 1 and an empty "response". A grant is {url, effect_url, headers: {Content-Type, X-Upload-Token}},
 * with url = FILES_PATH/{task}.{type}. PUT: 403 without the granted token, 400 when the body's MD5,
 * length or Content-Type differ from the grant, 409 when the file is already stored (files are written once).
 */
public class UploadService {

    public static final String TOKEN_PATH = "/upload/token";
    public static final String FILES_PATH = "/upload/files";

    private static final Map<String, String> CONTENT_TYPES = new HashMap<>();

    static {
        CONTENT_TYPES.put("png", "image/png");
        CONTENT_TYPES.put("jpg", "image/jpeg");
        CONTENT_TYPES.put("cover", "image/jpeg");
        CONTENT_TYPES.put("scale", "image/jpeg");
        CONTENT_TYPES.put("gif", "image/gif");
        CONTENT_TYPES.put("m4a", "audio/mp4");
        CONTENT_TYPES.put("mp3", "audio/mpeg");
        CONTENT_TYPES.put("mp4", "video/mp4");
        CONTENT_TYPES.put("log", "application/zip");
    }

    private static final class Grant {
        final String token = UUID.randomUUID().toString();
        final String contentType;
        final String md5;
        final long length;

        Grant(String contentType, String md5, long length) {
            this.contentType = contentType;
            this.md5 = md5;
            this.length = length;
        }
    }

    private final HttpStandIn server;
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public UploadService(HttpStandIn server) {
        this.server = server;
        server.route("POST", TOKEN_PATH, this::token)
                .route("PUT", FILES_PATH + "/*", this::put);
    }

    public String tokenUrl() {
        return server.url(TOKEN_PATH);
    }

    /** The bytes stored under a file URL (the granted url), or null. */
    public byte[] file(String url) {
        return files.get(HttpUrl.get(url).encodedPath());
    }

    private MockResponse token(RecordedRequest request) {
        String uid = request.getRequestUrl().queryParameter("uid");
        JsonArray resource = JsonParser.parseString(request.getBody().readUtf8())
                .getAsJsonObject().getAsJsonArray("resource");
        if (uid == null || uid.isEmpty()) {
            return refuse("uid is required");
        }
        List<Map<String, Object>> response = new ArrayList<>();
        for (JsonElement element : resource) {
            JsonObject item = element.getAsJsonObject();
            String type = item.get("type").getAsString();
            String contentType = CONTENT_TYPES.get(type);
            if (contentType == null) {
                return refuse("unsupported type " + type);
            }
            if (!item.has("md5") || item.get("md5").getAsString().isEmpty()) {
                return refuse("md5 is required");
            }
            String url = HttpUrl.get(server.url(FILES_PATH)).newBuilder()
                    .addPathSegments(item.get("task").getAsString() + "." + type).build().toString();
            Grant grant = new Grant(contentType, item.get("md5").getAsString(), item.get("length").getAsLong());
            grants.put(HttpUrl.get(url).encodedPath(), grant);

            Map<String, List<String>> headers = new HashMap<>();
            headers.put("Content-Type", Collections.singletonList(contentType));
            headers.put("X-Upload-Token", Collections.singletonList(grant.token));
            Map<String, Object> entry = new HashMap<>();
            entry.put("url", url);
            entry.put("effect_url", url);
            entry.put("headers", headers);
            response.add(entry);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("dm_error", 0);
        body.put("error_msg", "");
        body.put("response", response);
        return HttpStandIn.json(body);
    }

    private MockResponse refuse(String message) {
        Map<String, Object> body = new HashMap<>();
        body.put("dm_error", 1);
        body.put("error_msg", message);
        body.put("response", Collections.emptyList());
        return HttpStandIn.json(body);
    }

    private MockResponse put(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        Grant grant = grants.get(path);
        if (grant == null || !grant.token.equals(request.getHeader("X-Upload-Token"))) {
            return new MockResponse().setResponseCode(403).setBody("no grant for " + path);
        }
        byte[] bytes = request.getBody().readByteArray();
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
        String contentType = request.getHeader("Content-Type");
        if (bytes.length != grant.length || !md5.equals(grant.md5)
                || contentType == null || !contentType.startsWith(grant.contentType)) {
            return new MockResponse().setResponseCode(400).setBody("body does not match the grant");
        }
        if (files.putIfAbsent(path, bytes) != null) {
            return new MockResponse().setResponseCode(409).setBody("already stored: " + path);
        }
        return new MockResponse().setHeader("ETag", md5);
    }
}
