/*
 * Drives the log uploader end to end under Robolectric through Flutter channels. Calls on
 * "inke_log_uploader" configure it with token, status and result URLs served by the test HTTP
 * server, and start, progress, result and error events arrive on the "inke_log_uploader_url" event
 * channel. setUp resets the upload manager singleton, reinitialises logging, starts the services,
 * sets the atom uid and sid and begins recording events before each test; tearDown closes the
 * server. The tests cover logs requested by a status query, an explicit upload of added paths, an
 * upload started by an accelerometer shake, and the errors for a missing init argument, for no
 * paths and for an empty directory.
 */
package logupload;

import static com.ralmevia.funshop.StartExample.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.quavatro.ingkee.log.upload.manager.IKLogUploadManager;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.logger.config.IKLogConfig;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger.EventLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.HttpStandIn;
import standin.LogFetchService;
import standin.UploadService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpStandIn server;
    private UploadService upload;
    private LogFetchService fetch;
    private DartExecutor dart;
    private EventLog events;

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton that refuses a second init: start each test afresh.
        IKLogUploadManager.getInstance().mConfig = null;
        IKLogUploadManager.getInstance().mPaths.clear();
        IKLog.init(app, new IKLogConfig(), null);
        server = new HttpStandIn();
        upload = new UploadService(server);
        // The fetch service records what the result endpoint is told: fetched(bizName) later gives
        // the url, and upload.file turns that url back into the uploaded bytes.
        fetch = new LogFetchService(server, upload);
        dart = new FlutterEngine(app).getDartExecutor();
        dart.callMethod("inke_atom", "init", null);
        // The same atom setup in UploadTest leads to uid=42 in the token request's query.
        dart.callMethod("inke_atom", "setUidSid", Map.of("uid", "42", "sid", "s1"));
        // Collects every event sent on the uploader's event channel for the whole test; last() and
        // the progress checks read this log.
        events = dart.listen("inke_log_uploader_url", null);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void init() {
        // failuresComeAsErrors shows that leaving out updateResultUrl makes this same init fail
        // with that key as the error details, so all three URLs are required.
        assertEquals(true, dart.callMethod("inke_log_uploader", "init", Map.of("bizName", "FUNSHOP",
                "tokenUrl", upload.tokenUrl(), "queryStatusUrl", fetch.statusUrl(),
                "updateResultUrl", fetch.resultUrl())).result());
    }

    /** Waits for the upload's last event: "result" or an error. */
    private EventLog.Event last() throws InterruptedException {
        until(() -> {
            List<EventLog.Event> list = events.events();
            // isError is tested before the cast, so an error event's value is never read as a map.
            return !list.isEmpty() && (list.get(list.size() - 1).isError
                    || "result".equals(((Map<?, ?>) list.get(list.size() - 1).value).get("event")));
        });
        List<EventLog.Event> list = events.events();
        return list.get(list.size() - 1);
    }

    /**
     * Reads each entry into a name-to-content map sorted by name. ISO-8859-1 maps every byte to
     * one char, so a binary entry such as c.bin decodes without loss and text entries compare as
     * written.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(entry.getName(), out.toString(StandardCharsets.ISO_8859_1));
            }
        }
        return entries;
    }

    /**
     * Creates the directory under the app's files dir and writes each given relative path as a
     * file whose content is that path, making subdirectories as needed. For example, sub/b.txt
     * holds the text "sub/b.txt", which lets a test find the file by content whatever name its zip
     * entry gets.
     */
    private File dir(String name, String... files) throws Exception {
        File dir = new File(app.getFilesDir(), name);
        dir.mkdirs();
        for (String file : files) {
            File f = new File(dir, file);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), file.getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    @Test
    public void aStatusQueryAskingForLogsUploadsThemAndConfirms() throws Exception {
        File logs = dir("funshop_log");
        IKLogConfig config = new IKLogConfig();
        config.logPath = logs.getPath();
        config.namePreFix = "app";
        // The logger is reinitialised with a config pointing at the new directory and prefix
        // "app", so the line logged next lands in the file the upload should pick up.
        IKLog.init(app, config, null);
        IKLog.i("T", "wanted line");
        // The status service is set to ask for FUNSHOP's logs; the test then waits until the
        // result endpoint has been told an url for FUNSHOP.
        fetch.requestLogs("FUNSHOP");

        init();
        // Robolectric's looper runs idle handlers after a message, as a busy app's main looper does.
        new Handler(Looper.getMainLooper()).post(() -> { });
        until(() -> fetch.fetched("FUNSHOP") != null);

        Map<String, String> entries = unzip(upload.file(fetch.fetched("FUNSHOP")));
        // Only the single log file written by IKLog is expected in the zip, holding the line in
        // the logger's "I/T: message" form.
        assertEquals(1, entries.size());
        String text = entries.values().iterator().next();
        assertTrue(text, text.contains("I/T: wanted line"));
    }

    @Test
    public void uploadOfAddedPathsSendsStartProgressAndResult() throws Exception {
        File dir = dir("extra", "a.txt", "sub/b.txt");
        // Random bytes do not compress, so c.bin keeps the zip large enough for the upload to
        // report several progress steps. The fixed seed makes the content the same on each run.
        byte[] noise = new byte[6000];
        new Random(1).nextBytes(noise);
        Files.write(new File(dir, "c.bin").toPath(), noise);
        init();
        assertEquals(true, dart.callMethod("inke_log_uploader", "addPath", dir.getPath()).result());

        assertEquals(true, dart.callMethod("inke_log_uploader", "upload", null).result());
        // The result event's map carries the url under which the uploaded zip can be read back.
        String url = (String) ((Map<?, ?>) last().value).get("url");

        Map<String, String> entries = unzip(upload.file(url));
        // a.txt, sub/b.txt and c.bin make three entries. Contents rather than names are checked
        // because entry names get a prefix, as the shake test shows. The nested file's content
        // proves subdirectories are walked.
        assertEquals(3, entries.size());
        assertTrue(entries.toString(), entries.values().contains("sub/b.txt"));
        List<Object> kinds = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        for (EventLog.Event event : events.events()) {
            Map<?, ?> value = (Map<?, ?>) event.value;
            kinds.add(value.get("event"));
            if ("progress".equals(value.get("event"))) {
                progress.add((Integer) value.get("progress"));
            }
        }
        assertEquals("start", kinds.get(0));
        assertEquals("result", kinds.get(kinds.size() - 1));
        // Progress is in percent: more than one progress event, the first below 100 and the last
        // exactly 100.
        assertTrue(progress.toString(), progress.size() > 1 && progress.get(0) < 100
                && progress.get(progress.size() - 1) == 100);
    }

    @Test
    public void aShakeStartsAnUpload() throws Exception {
        File dir = dir("shake", "s.txt");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        init();
        dart.callMethod("inke_log_uploader", "addPath", dir.getPath());
        assertEquals(true, dart.callMethod("inke_log_uploader", "registerShake", null).result());

        // A reading of 9.8 on z alone is the device at rest; after the main looper drains, no
        // upload event may have been sent.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        ShadowLooper.idleMainLooper();
        assertTrue(events.events().isEmpty());

        // Adding 25 on x makes the reading a shake, which starts an upload of the added path
        // without any upload call.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{25f, 0, 9.8f}).build());
        Map<?, ?> result = (Map<?, ?>) last().value;
        assertEquals(100, result.get("progress"));
        // The single entry is named 1_s.txt while its content is still the file's path, so entry
        // names carry a 1_ prefix before the file name.
        assertEquals(Map.of("1_s.txt", "s.txt"), unzip(upload.file((String) result.get("url"))));
    }

    @Test
    public void failuresComeAsErrors() throws Exception {
        // A mutable map holding only two of the three URLs; init names the missing key,
        // updateResultUrl, in the error details.
        Map<String, Object> args = new HashMap<>(Map.of("tokenUrl", upload.tokenUrl(), "queryStatusUrl", fetch.statusUrl()));
        assertEquals("updateResultUrl", dart.callMethod("inke_log_uploader", "init", args).errorDetails());
        init();

        dart.callMethod("inke_log_uploader", "upload", null);
        // Nothing was added since setUp cleared the paths, so upload ends with error code 1001.
        assertEquals("1001", last().errorCode);

        dart.callMethod("inke_log_uploader", "addPath", dir("empty").getPath());
        dart.callMethod("inke_log_uploader", "upload", null);
        // Waiting for the fourth event makes sure last() reads the second upload's final event and
        // not the first upload's error.
        until(() -> events.events().size() == 4);
        // A directory with no files gives 1002 instead.
        assertEquals("1002", last().errorCode);
    }
}
