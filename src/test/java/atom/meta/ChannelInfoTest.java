package atom.meta;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
            int eocd = zip.length - 22;
            int cdOffset = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
            ByteBuffer block = ByteBuffer.allocate(8 + 12 + v.length + 24).order(ByteOrder.LITTLE_ENDIAN);
            block.putLong(block.capacity() - 8).putLong(4 + v.length).putInt(ChannelInfo2.CHANNEL_BLOCK_ID).put(v)
                    .putLong(block.capacity() - 8).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            ByteBuffer apk = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
            apk.put(zip, 0, cdOffset).put(block.array()).put(zip, cdOffset, zip.length - cdOffset);
            apk.putInt(eocd + block.capacity() + 16, cdOffset + block.capacity());
            zip = apk.array();
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), zip);
        app.getApplicationInfo().sourceDir = file.getPath();
    }

    private static void assertChannel(String ad, String cc, String lc, ChannelInfo2 info) {
        assertEquals(ad + ";" + cc + ";" + lc, info.adCode + ";" + info.cc + ";" + info.lc);
    }

    @Test
    public void channelComesFromTheSigningBlockElseTheMetaInfEntryElseDefaults() throws IOException {
        installApk("META-INF/channel_AD2;CC2;LC2", "AD1;CC1;LC1");
        assertChannel("AD1", "CC1", "LC1", ChannelInfo2.fromApk(app));

        installApk("META-INF/channel_AD2;CC2;LC2", null);
        assertChannel("AD2", "CC2", "LC2", ChannelInfo2.fromApk(app));

        installApk("classes.dex", null);
        assertChannel("GF10000", "GF10000", "3000000000000000", ChannelInfo2.fromApk(app));
    }
}
