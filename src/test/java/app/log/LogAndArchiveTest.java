/*
 * Covers the inke_log channel and the archive helpers GzipUtils, ZipPacker and ZipExtractor. The
 * log test calls init with a directory, writes one line per level over the channel, flushes IKLog
 * and reads the single file produced. The archive tests round-trip bytes and files through gzip,
 * and pack and unpack a folder. They also check that a truncated nested zip, or an entry whose
 * path leaves the target, makes extraction return false and keeps the source zip.
 */
package app.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.archive.GzipUtils;
import app.archive.ZipExtractor;
import app.archive.ZipPacker;

import com.quavatro.ingkee.logger.IKLog;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogAndArchiveTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logChannelWritesEachLevelToTheLogPath() throws Exception {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        // Before init, getLogPath answers with error code -1.
        assertEquals("-1", dart.callMethod("inke_log", "getLogPath", null).errorCode());

        File dir = new File(app.getFilesDir(), "funshop_log");
        assertEquals(true, dart.callMethod("inke_log", "init",
                Map.of("bizName", "FUNSHOP", "logPath", dir.getPath(), "namePrefix", "app", "logLevel", 2)).result());
        for (String level : new String[]{"v", "d", "i", "w", "e"}) {
            assertEquals(true, dart.callMethod("inke_log", level, "line " + level).result());
        }
        // A null message is refused with false, not an error.
        assertEquals(false, dart.callMethod("inke_log", "i", null).result());
        // Flushing pushes buffered lines into the file before it is read.
        IKLog.flush();

        assertEquals(dir.getPath(), dart.callMethod("inke_log", "getLogPath", null).result());
        File[] files = dir.listFiles();
        // All five levels end up in one file in the directory.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        for (String level : new String[]{"V", "D", "I", "W", "E"}) {
            // Each line appears as the upper-case level letter, a slash, the bizName, then the
            // message.
            assertTrue(text, text.contains(level + "/FUNSHOP: line " + level.toLowerCase()));
        }
    }

    @Test
    public void gzipAndGunzip() throws Exception {
        byte[] data = "hello hello hello".getBytes(StandardCharsets.UTF_8);
        // In-memory round trip; the file helpers below do the same through the cache directory.
        assertArrayEquals(data, GzipUtils.gzipDecompress(GzipUtils.gzipCompress(data)));

        File source = new File(app.getCacheDir(), "a.txt");
        File gz = new File(app.getCacheDir(), "a.gz");
        File back = new File(app.getCacheDir(), "b.txt");
        Files.write(source.toPath(), data);
        GzipUtils.gzipFile(source, gz);
        GzipUtils.gunzipFile(gz, back);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void zipAFolderAndUnzipIt() throws Exception {
        File folder = new File(app.getCacheDir(), "folder");
        folder.mkdirs();
        Files.write(new File(folder, "one.txt").toPath(), new byte[]{1});
        Files.write(new File(folder, "two.txt").toPath(), new byte[]{2, 2});
        new File(folder, "sub").mkdirs(); // subfolders are skipped
        File zip = new File(app.getCacheDir(), "folder.zip");
        ZipPacker.zipFolder(folder.getPath(), zip.getPath());

        File out = new File(app.getCacheDir(), "out");
        // unzipAndDelete removes the zip only once extraction has succeeded.
        assertTrue(ZipExtractor.unzipAndDelete(zip.getPath(), out.getPath()));
        assertFalse(zip.exists());
        assertArrayEquals(new byte[]{2, 2}, Files.readAllBytes(new File(out, "two.txt").toPath()));
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(out, "one.txt").toPath()));
        // sub was skipped while packing, so unpacking does not recreate it.
        assertFalse(new File(out, "sub").exists());
    }

    @Test
    public void aBrokenNestedArchiveFailsTheExtractionAndKeepsTheOuterOne() throws Exception {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(inner)) {
            zos.putNextEntry(new ZipEntry("log.txt"));
            zos.write(new byte[4000]);
            zos.closeEntry();
        }
        File zip = new File(app.getCacheDir(), "outer.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("inner.zip"));
            // Only 40 of the inner archive's bytes are stored, far short of its 4000-byte entry.
            zos.write(inner.toByteArray(), 0, 40); // cut off inside its first entry
            zos.closeEntry();
        }
        File out = new File(app.getCacheDir(), "nested");

        // unzipRecursive also opens zips found inside, so the broken inner archive makes it return
        // false.
        assertFalse(ZipExtractor.unzipRecursive(zip.getPath(), out.getPath()));
        assertFalse(ZipExtractor.unzipAndDelete(zip.getPath(), out.getPath()));
        // After the failed extraction the outer zip is still there.
        assertTrue(zip.exists());
    }

    @Test
    public void unzipRefusesAnEntryLeavingTheTarget() throws Exception {
        File zip = new File(app.getCacheDir(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one level above the target folder.
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write(1);
            zos.closeEntry();
        }
        File out = new File(app.getCacheDir(), "target");

        assertFalse(ZipExtractor.unzipRecursive(zip.getPath(), out.getPath()));
        assertFalse(ZipExtractor.unzipAndDelete(zip.getPath(), out.getPath()));
        // No file appeared in the cache directory next to target.
        assertFalse(new File(app.getCacheDir(), "evil.txt").exists());
        assertTrue(zip.exists());
    }
}
