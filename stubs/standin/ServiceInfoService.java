// Stand-in for the service-info directory server, which cannot be had here: a route on an
// HttpStandIn. GET PATH with the client's md5 answers the directory this service holds, or only the
// md5 when the client already has it.
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Query "md5" and "use_type" are required (400 without them). The directory starts with
 * SERVICE_INFO_V2 (this route) and CONNECT_CONFIG_REFRESH, PUSH_REGISTER_URL and
 * PUSH_DEVICE_REGISTER_URL on this server; put changes it. Its md5 is the MD5 hex of the sorted
 * key=url lines. Reply: {"data":{"md5", "servers":[{key,url}]}}, servers left out when the
 * client's md5 is the current one.
 */
public class ServiceInfoService {

    public static final String PATH = "/api/v2/base/serviceinfo/info";

    private final Map<String, String> directory = new TreeMap<>();

    public ServiceInfoService(HttpStandIn server) {
        server.route("GET", PATH, this::info);
        put("SERVICE_INFO_V2", server.url(PATH));
        put("CONNECT_CONFIG_REFRESH", server.url(ConnConfigService.PATH));
        put("PUSH_REGISTER_URL", server.url(PushService.REGISTER_PATH));
        put("PUSH_DEVICE_REGISTER_URL", server.url(PushService.DEVICE_REGISTER_PATH));
    }

    public synchronized ServiceInfoService put(String key, String url) {
        directory.put(key, url);
        return this;
    }

    public synchronized String md5() throws Exception {
        StringBuilder text = new StringBuilder();
        directory.forEach((key, url) -> text.append(key).append('=').append(url).append('\n'));
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private synchronized MockResponse info(RecordedRequest request) throws Exception {
        String clientMd5 = request.getRequestUrl().queryParameter("md5");
        if (clientMd5 == null || request.getRequestUrl().queryParameter("use_type") == null) {
            return new MockResponse().setResponseCode(400).setBody("md5 and use_type are required");
        }
        Map<String, Object> data = new HashMap<>();
        data.put("md5", md5());
        if (!clientMd5.equals(md5())) {
            List<Map<String, String>> servers = new ArrayList<>();
            directory.forEach((key, url) -> servers.add(Map.of("key", key, "url", url)));
            data.put("servers", servers);
        }
        return HttpStandIn.json(Map.of("data", data));
    }
}
