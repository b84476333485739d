// Stand-in for the app's HTTP servers, which cannot be had here: a MockWebServer (okhttp3
// mockwebserver) on loopback whose one dispatcher hands each request to the route for its method and
// path. Services add their routes (UploadService here; log upload, service info, tracking, push and
// backup add theirs); each route works out its reply from the request.
package standin;

import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Started on 127.0.0.1 by the constructor. A route is found by method ("GET",
 * "POST", "PUT"…, or "*" for any) and path: an exact path first, then the nearest "prefix/*". No
 * route gives 404, a route that throws gives 500. Every reply carries an "X-Trace-Id" header.
 */
public class HttpStandIn implements Closeable {

    /** Works out the reply to one request. */
    public interface Route {
        MockResponse answer(RecordedRequest request) throws Exception;
    }

    private static final Gson GSON = new Gson();

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final AtomicLong traceIds = new AtomicLong();

    public HttpStandIn() throws IOException {
        this(0);
    }

    /** Started at the given port, as the app's settings name it (0: a free one). */
    public HttpStandIn(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    /** Adds or replaces the route for method and path ("/a/b", or "/a/*" for every path under /a). */
    public HttpStandIn route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
        return this;
    }

    /** The absolute URL of a path (query allowed) on this server. */
    public String url(String path) {
        return server.url(path).toString();
    }

    /** Every request received so far, in order. */
    public List<RecordedRequest> requests() {
        return requests;
    }

    /** A reply with a JSON body made from a map or an object. */
    public static MockResponse json(Object body) {
        return new MockResponse()
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(body));
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        requests.add(request);
        String path = request.getRequestUrl().encodedPath();
        Route route = find(request.getMethod(), path);
        MockResponse response;
        if (route == null) {
            response = new MockResponse().setResponseCode(404)
                    .setBody("no route for " + request.getMethod() + " " + path);
        } else {
            try {
                response = route.answer(request);
            } catch (Exception e) {
                response = new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
            }
        }
        return response.setHeader("X-Trace-Id", "trace-" + traceIds.incrementAndGet());
    }

    private Route find(String method, String path) {
        String key = path;
        while (true) {
            for (String m : new String[]{method, "*"}) {
                Route route = routes.get(m + " " + key);
                if (route != null) {
                    return route;
                }
            }
            int slash = path.lastIndexOf('/');
            if (slash < 0) {
                return null;
            }
            path = path.substring(0, slash);
            key = path + "/*";
        }
    }
}
