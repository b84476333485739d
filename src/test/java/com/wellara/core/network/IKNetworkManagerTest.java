/*
 * Tests IKNetworkManager's async GET, POST and PUT calls against a local HTTP server whose /echo
 * route returns the request's method, Content-Type and body as JSON. Callbacks add either the
 * result or an int error code to one blocking queue. next() waits up to ten seconds for the
 * following entry, so each call is followed by its own next() to keep results paired. The failure
 * tests check which error constant each kind of failure yields, and two tests inspect the OkHttp
 * client's connection pool.
 */
package com.wellara.core.network;

import static com.ralmevia.funshop.StartExample.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellara.core.network.api.NetworkCallbackV2;
import com.wellara.core.network.api.ProgressListenerV3;
import com.wellara.core.network.http.UploadRequest;
import com.wellara.core.network.model.BaseModel;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IKNetworkManagerTest {

    /**
     * Public fields named like the echoed JSON keys, so the parser can fill them.
     */
    public static class Echo extends BaseModel {
        public String method;
        public String contentType;
        public String body;
    }

    /**
     * Filled from callback threads and drained by next() on the test thread.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private HttpStandIn server;

    @Before
    public void setUp() throws Exception {
        // "*" matches any method; the whole request body is read as UTF-8.
        server = new HttpStandIn().route("*", "/echo", request -> {
            Map<String, Object> echo = new HashMap<>();
            echo.put("dm_error", 0);
            echo.put("method", request.getMethod());
            echo.put("contentType", request.getHeader("Content-Type"));
            echo.put("body", request.getBody().readUtf8());
            return HttpStandIn.json(echo);
        });
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private BaseRequest request(String path, IKNetworkManager.BUILD_TYPE buildType, Map<String, Object> body) {
        BaseRequest req = new BaseRequest();
        // server.url gives an absolute URL on this test's server.
        req.reqUrl = server.url(path);
        req.buildType = buildType;
        req.reqBody = body;
        return req;
    }

    /**
     * Successes add the result object to the queue; failures add the int code.
     */
    private IKNetworkManager.NetworkCallback<Object> toQueue() {
        return new IKNetworkManager.NetworkCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                results.add(result);
            }

            @Override
            public void onFailure(int errocode) {
                results.add(errocode);
            }
        };
    }

    private Object next() throws InterruptedException {
        // Returns null on timeout, which then fails the caller's cast or equality check.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getAndPostSendEachBodyAndParseTypedOrRaw() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("a", 1);
        IKNetworkManager manager = IKNetworkManager.getInstance();

        // A null build type and null body make a plain GET, whose response is parsed into Echo.
        manager.getAsyncHttp(request("/echo", null, null), new BaseResponse<>(Echo.class), toQueue());
        assertEquals("GET", ((Echo) next()).method);

        BaseRequest form = request("/echo", IKNetworkManager.BUILD_TYPE.FORM_DATA, body);
        // With needParse false the raw response string is delivered, so the test parses the JSON
        // itself.
        form.needParse = false;
        manager.postAsyncHttp(form, new BaseResponse<>(Echo.class), toQueue());
        // FORM_DATA encodes the map as "a=1".
        assertEquals("a=1", new JSONObject((String) next()).getString("body"));

        // The V2 callback receives a trace id and headers along with the parsed data.
        manager.postAsyncHttp(request("/echo", IKNetworkManager.BUILD_TYPE.JSON, body), new NetworkCallbackV2<Echo>() {
            @Override
            public void onSuccess(String traceId, Headers header, Echo data) {
                results.add(traceId + " " + data.contentType + " " + data.body);
            }

            @Override
            public void onFailure(int code, String message, Throwable throwable) {
                results.add(code);
            }
        });
        // The trace id is "trace-" plus digits; JSON sends the map as {"a":1} with a UTF-8
        // application/json type.
        assertTrue(((String) next()).matches("trace-\\d+ application/json; charset=utf-8 \\{\"a\":1}"));

        // TEXT sends the same JSON text, but typed as text/plain.
        manager.postAsyncHttp(request("/echo", IKNetworkManager.BUILD_TYPE.TEXT, body), new BaseResponse<>(Echo.class), toQueue());
        Echo text = (Echo) next();
        assertEquals("text/plain; charset=utf-8 {\"a\":1}", text.contentType + " " + text.body);

        // BYTE posts the array stored under the extInfo key "bytes" as the body.
        BaseRequest bytes = request("/echo", IKNetworkManager.BUILD_TYPE.BYTE, null);
        bytes.extInfo = new HashMap<>();
        bytes.extInfo.put("bytes", "raw".getBytes());
        manager.postAsyncHttp(bytes, new BaseResponse<>(Echo.class), toQueue());
        assertEquals("raw", ((Echo) next()).body);
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        IKNetworkManager manager = IKNetworkManager.getInstance();
        // A body that is not JSON makes parsing fail with PARSE_EXCEPTION.
        server.route("GET", "/plain", request -> new MockResponse().setBody("not json"));

        manager.getAsyncHttp(request("/plain", null, null), new BaseResponse<>(Echo.class), toQueue());
        assertEquals(IKNetworkManager.PARSE_EXCEPTION, next());

        // A POST with neither build type nor body cannot be built: BUILD_REQUEST_EXCEPTION.
        manager.postAsyncHttp(request("/echo", null, null), new BaseResponse<>(Echo.class), toQueue());
        assertEquals(IKNetworkManager.BUILD_REQUEST_EXCEPTION, next());

        // A 10,000-byte body with the socket cut partway through. Even with needParse false,
        // reading it fails as HTTP_EXCEPTION.
        server.route("GET", "/cut", request -> new MockResponse().setBody("0123456789".repeat(1000))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        BaseRequest cut = request("/cut", null, null);
        cut.needParse = false;
        manager.getAsyncHttp(cut, new BaseResponse<>(Echo.class), toQueue());
        assertEquals(IKNetworkManager.HTTP_EXCEPTION, next());

        // The URL is taken before close, so the request targets a port with no listener; a refused
        // connection also gives HTTP_EXCEPTION.
        String closed = server.url("/echo");
        server.close();
        BaseRequest req = request("/echo", null, null);
        req.reqUrl = closed;
        manager.getAsyncHttp(req, new BaseResponse<>(Echo.class), toQueue());
        assertEquals(IKNetworkManager.HTTP_EXCEPTION, next());
    }

    @Test
    public void aResponseNobodyReadsIsClosedAndItsConnectionKept() throws Exception {
        // init builds the client whose connection pool is inspected.
        IKNetworkManager.getInstance().init(RuntimeEnvironment.getApplication());
        ConnectionPool pool = IKNetworkManager.getInstance().getClient().connectionPool();
        // Emptying the pool means the one idle connection afterwards comes from this request.
        pool.evictAll();
        // With a null callback nobody reads the response, so the connection goes back to the pool
        // only if the manager closes the response itself.
        IKNetworkManager.getInstance().getAsyncHttp(request("/echo", null, null), new BaseResponse<>(Echo.class), null);
        until(() -> pool.idleConnectionCount() == 1);
        assertEquals(1, pool.idleConnectionCount());
    }

    @Test
    public void putSendsTheFileWithProgressAndRefusalGivesResultError() throws Exception {
        Map<String, byte[]> stored = new HashMap<>();
        // The first PUT to a path stores its body; a repeat to the same path gets 409.
        server.route("PUT", "/files/*", request -> {
            if (stored.containsKey(request.getPath())) {
                return new MockResponse().setResponseCode(409).setBody("taken");
            }
            stored.put(request.getPath(), request.getBody().readByteArray());
            return new MockResponse();
        });
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "f.bin");
        // Five thousand zero bytes.
        Files.write(file.toPath(), new byte[5000]);
        List<String> events = new CopyOnWriteArrayList<>();
        ProgressListenerV3 listener = new ProgressListenerV3() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(long current, long total, boolean done, int id) {
                // Entries such as "2048/5000", with " done" on the last.
                events.add(current + "/" + total + (done ? " done" : ""));
            }

            @Override
            public void onFinished(String traceId, Response response) {
                results.add(traceId);
            }

            @Override
            public void onFailure(int code, String message) {
                results.add(code);
            }
        };
        UploadRequest put = new UploadRequest();
        put.filePath = file.getPath();
        put.reqUrl = server.url("/files/f.bin");
        put.contentType = "application/octet-stream";

        IKNetworkManager.getInstance().putAsyncHttp(put, listener);
        // onFinished delivers the trace id.
        assertTrue(((String) next()).startsWith("trace-"));
        assertEquals(5000, stored.get("/files/f.bin").length);
        // Progress comes in 2048-byte steps: 2048, 4096, then the last 904 bytes to reach 5000,
        // marked done.
        assertEquals("[start, 2048/5000, 4096/5000, 5000/5000 done]", events.toString());

        ConnectionPool pool = IKNetworkManager.getInstance().getClient().connectionPool();
        // Emptied first, so the one idle connection afterwards is the refused request's.
        pool.evictAll();
        // The same path again draws the 409 refusal, which is reported as RESULT_EXCEPTION.
        IKNetworkManager.getInstance().putAsyncHttp(put, listener);
        assertEquals(IKNetworkManager.RESULT_EXCEPTION, next());
        assertEquals(1, pool.idleConnectionCount()); // the refusal was closed
    }
}
