/*
 * Tests the upload client and the "inke_uploader" Flutter channel against the test HTTP server. An
 * upload first asks the configured token URL for a token, with the uid set through the atom
 * channel, and then sends the file. It reports start, progress every 2048 bytes, and finally the
 * url and MD5 or a numeric failure code. Each test waits on the recorder or the channel reply
 * because the upload finishes asynchronously. Md5Utils is checked against the JDK's MessageDigest,
 * including for a missing file.
 */
package upload;

import static com.ralmevia.funshop.StartExample.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.digest.Md5Utils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger.EventLog;
import io.flutter.plugin.common.BinaryMessenger.MethodReply;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.HttpStandIn;
import standin.UploadService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpStandIn server;
    private UploadService service;
    private DartExecutor dart;
    private File file;
    private byte[] bytes;

    /** Records callbacks; the last one decides done. */
    private static class Recorder implements UploadCallback {
        /**
         * Start and progress as text in arrival order, such as "2048/5000"; success and failure
         * are kept in fields so done() can tell an outcome has arrived.
         */
        final List<String> events = new ArrayList<>();
        String url;
        String md5;
        Integer code;

        @Override
        public void onSuccess(String url, String md5, Headers headers) {
            this.url = url;
            this.md5 = md5;
        }

        @Override
        public void onFailure(int statCode, String desc) {
            code = statCode;
        }

        @Override
        public void onProgress(long progress, long total) {
            events.add(progress + "/" + total);
        }

        @Override
        public void onStart() {
            events.add("start");
        }

        boolean done() {
            return url != null || code != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new HttpStandIn();
        service = new UploadService(server);
        dart = new FlutterEngine(app).getDartExecutor();
        dart.callMethod("inke_atom", "init", null);
        dart.callMethod("inke_atom", "setUidSid", Map.of("uid", "42", "sid", "s1"));
        file = new File(app.getCacheDir(), "pic.png");
        // 5000 bytes give progress at 2048, 4096 and 5000 when it is reported per 2048-byte step.
        bytes = new byte[5000];
        bytes[7] = 7;
        Files.write(file.toPath(), bytes);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * The params map is passed only when a task is given, and null otherwise. The call returns at
     * once, so the helper polls the recorder until success or failure arrives.
     */
    private Recorder upload(String type, String path, String task) throws InterruptedException {
        Recorder recorder = new Recorder();
        HashMap<String, String> params = new HashMap<>();
        params.put("task", task);
        UploadClient.getInstance().uploadWithParams(type, path, task == null ? null : params, recorder);
        until(recorder::done);
        return recorder;
    }

    private static String hexMd5(byte[] data) throws Exception {
        // The digest is read as a positive number and zero-padded to 32 hex digits, so leading
        // zero bytes are kept.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void uploadGetsATokenThenPutsTheFile() throws Exception {
        // The token URL already has a query, so the client is expected to append &uid=42 after
        // biz=a rather than start a second query.
        UploadClient.getInstance().setConfig(new app.uploader.UploadConfig(service.tokenUrl() + "?biz=a"));

        Recorder recorder = upload("png", file.getPath(), null);

        assertArrayEquals(bytes, service.file(recorder.url));
        assertEquals(hexMd5(bytes), recorder.md5);
        assertEquals("[start, 2048/5000, 4096/5000, 5000/5000]", recorder.events.toString());
        // The first request the server saw must be the token request.
        String tokenPath = server.requests().get(0).getPath();
        assertTrue(tokenPath, tokenPath.startsWith("/upload/token?biz=a&uid=42"));
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        // With no config at all, the upload fails with 1006 before any request.
        UploadClient.getInstance().setConfig(null);
        assertEquals(Integer.valueOf(1006), upload("png", file.getPath(), null).code);

        UploadClient.getInstance().setConfig(new app.uploader.UploadConfig(service.tokenUrl()));
        // An empty path gives 1002, a file that does not exist gives 1001, and type "exe" gives
        // 1004.
        assertEquals(Integer.valueOf(1002), upload("png", "", null).code);
        assertEquals(Integer.valueOf(1001), upload("png", file.getPath() + ".gone", null).code);
        assertEquals(Integer.valueOf(1004), upload("exe", file.getPath(), null).code);
        // The first upload with task "once" succeeds, so no code is set. Repeating the same task
        // gives 1005.
        assertEquals(null, upload("png", file.getPath(), "once").code);
        assertEquals(Integer.valueOf(1005), upload("png", file.getPath(), "once").code);
    }

    @Test
    public void uploaderChannelUploadsWithProgressEvents() throws Exception {
        // init without tokenUrl fails with error code "-1".
        assertEquals("-1", dart.callMethod("inke_uploader", "init", new HashMap<>()).errorCode());
        assertEquals(true, dart.callMethod("inke_uploader", "init", Map.of("tokenUrl", service.tokenUrl())).result());
        EventLog events = dart.listen("inke_uploader_event", null);

        MethodReply reply = dart.callMethod("inke_uploader", "upload",
                Map.of("type", "png", "filePath", file.getPath(), "opt", "", "listenerId", "L1"));
        // The reply completes when the upload ends, and its result is the url of the uploaded
        // file.
        until(reply::isDone);

        assertArrayEquals(bytes, service.file((String) reply.result()));
        List<Double> progress = new ArrayList<>();
        for (EventLog.Event event : events.events()) {
            // Each event is a JSON string that echoes the listenerId given to upload.
            JSONObject json = new JSONObject((String) event.value);
            assertEquals("L1", json.getString("listenerId"));
            progress.add(json.getDouble("progress"));
        }
        // Progress is a fraction of the total: 2048/5000 = 0.4096, then 0.8192, then 1.0.
        assertEquals(List.of(2048 / 5000.0, 4096 / 5000.0, 1.0), progress);
    }

    @Test
    public void md5OfAFile() throws Exception {
        assertEquals(hexMd5(bytes), Md5Utils.md5HexOfFile(file));
        assertEquals(hexMd5(bytes), Md5Utils.bytesToHex(Md5Utils.md5OfFile(file)));
        File gone = new File(file.getPath() + ".gone");
        // For a missing file, the raw digest is null and the hex form is the empty string.
        assertNull(Md5Utils.md5OfFile(gone));
        assertEquals("", Md5Utils.md5HexOfFile(gone));
    }
}
