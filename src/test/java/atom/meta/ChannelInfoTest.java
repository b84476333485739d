package atom.meta;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.channelinfo.ChannelInfoPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A small APK: one zip entry, and an APK Signing Block holding value under the channel id. */
    private void installApk(String entryName, String value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
        }
        byte[] zip = bytes.toByteArray();
        if (value != null) {
            byte[] v = value.getBytes(StandardCharsets.UTF_8);
            // ZipOutputStream writes no archive comment here, so the end-of-central-directory
            // record is the last 22 bytes.
            int eocd = zip.length - 22;
            // The central directory's offset sits 16 bytes into that record.
            int cdOffset = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
            // Size field (8), one pair of length (8) and id (4) with the value, then a second size
            // field (8) and the 16-byte magic (24).
            ByteBuffer block = ByteBuffer.allocate(8 + 12 + v.length + 24).order(ByteOrder.LITTLE_ENDIAN);
            // Both size fields hold the block length minus the leading size field; the pair length
            // covers the 4-byte id plus the value.
            block.putLong(block.capacity() - 8).putLong(4 + v.length).putInt(ChannelInfo.CHANNEL_BLOCK_ID).put(v)
                    .putLong(block.capacity() - 8).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            ByteBuffer apk = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
            // The block goes right before the central directory, where a reader looks for it.
            apk.put(zip, 0, cdOffset).put(block.array()).put(zip, cdOffset, zip.length - cdOffset);
            // The end record moved by the block's length, and its central directory offset must
            // now point past the block.
            apk.putInt(eocd + block.capacity() + 16, cdOffset + block.capacity());
            zip = apk.array();
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), zip);
        // fromApk reads whichever file sourceDir names.
        app.getApplicationInfo().sourceDir = file.getPath();
    }

    private static void assertChannel(String ad, String cc, String lc, ChannelInfo info) {
        // Joined into one string so a failure shows all three fields at once.
        assertEquals(ad + ";" + cc + ";" + lc, info.adCode + ";" + info.cc + ";" + info.lc);
    }

    @Test
    public void channelComesFromTheSigningBlockElseTheMetaInfEntryElseDefaults() throws IOException {
        // The signing block takes precedence over the META-INF entry name.
        installApk("META-INF/channel_AD2;CC2;LC2", "AD1;CC1;LC1");
        assertChannel("AD1", "CC1", "LC1", ChannelInfo.fromApk(app));

        installApk("META-INF/channel_AD2;CC2;LC2", null);
        assertChannel("AD2", "CC2", "LC2", ChannelInfo.fromApk(app));

        installApk("classes.dex", null);
        // With neither source present, the defaults apply.
        assertChannel("GF10000", "GF10000", "3000000000000000", ChannelInfo.fromApk(app));
    }

    @Test
    public void inkeChannelinfoChannelAnswersFromTheMetaInfEntryElseDefaults() throws IOException {
        installApk("META-INF/channel_AD2;CC2;LC2", null);
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        assertEquals(Map.of("ad", "AD2", "cc", "CC2", "lc", "LC2"),
                dart.callMethod("inke_channelinfo", "getAppChannelInfo", null).result());
        assertEquals("AD2", dart.callMethod("inke_channelinfo", "getChannelInfoAd", null).result());
        assertEquals("CC2", dart.callMethod("inke_channelinfo", "getChannelInfoCc", null).result());
        assertEquals("LC2", dart.callMethod("inke_channelinfo", "getChannelInfoLc", null).result());

        installApk("classes.dex", null);
        // A new engine after the second install, so the answers come from that APK.
        dart = new FlutterEngine(app).getDartExecutor();
        assertEquals(Map.of("ad", "GF10000", "cc", "GF10000", "lc", "3000000000000000"),
                dart.callMethod("inke_channelinfo", "getAppChannelInfo", null).result());

        // The legacy registration answers the same way.
        DartExecutor legacy = dart;
        // The older registration path attaches to the same executor and must answer as the
        // engine's plugin does.
        ChannelInfoPlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return legacy;
            }

            @Override
            public Context context() {
                return app;
            }
        });
        assertEquals("GF10000", legacy.callMethod("inke_channelinfo", "getChannelInfoCc", null).result());
    }
}
