/*
 * Covers the flutter_security_tool channel and the AesUtil helpers. The channel test masks phone
 * numbers, ID card numbers and names, and checks the empty, error and not-implemented replies. The
 * AES tests encrypt and decrypt text and files with a fixed hex key and IV. They also undo a file
 * whose ciphertext bytes were XOR-chained after encryption.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.crypto2.AesUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoTest {
    /**
     * 32 hex characters, i.e. 16 bytes; IV has the same length, one AES block.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    private static final String IV = "0f0e0d0c0b0a09080706050403020100";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void securityToolChannelMasksAndFailsCryptoOnPlaceholderKeys() {
        BinaryMessenger dart = new FlutterEngine(RuntimeEnvironment.getApplication()).getDartExecutor();
        // The phone mask keeps the first 3 and last 4 of 11 digits and replaces the middle 4 with
        // stars.
        assertEquals("138****5678", dart.callMethod("flutter_security_tool", "securityPhone", "13812345678").result());
        // The 18-character ID keeps its first 4 and last 2 characters, with 12 stars between them.
        assertEquals("1101************2X",
                dart.callMethod("flutter_security_tool", "securityIDCard", "11010519491231002X").result());
        // A name without a space keeps its first character and stars the other two; with a space,
        // the first word becomes a single star and the rest is kept.
        assertEquals("张**", dart.callMethod("flutter_security_tool", "securityName", "张三丰").result());
        assertEquals("* Smith", dart.callMethod("flutter_security_tool", "securityName", "John Smith").result());
        // Empty input gives an empty result, while the non-empty text below gives an error.
        assertEquals("", dart.callMethod("flutter_security_tool", "stringEncrypt", "").result());
        assertTrue(dart.callMethod("flutter_security_tool", "nope", "x").isNotImplemented());
        // AES_KEY "YOUR_AES_KEY" is 12 bytes and RSA_PRIVATE_KEY is not Base64: both jobs fail as given.
        assertTrue(dart.callMethod("flutter_security_tool", "stringEncrypt", "hello").isError());
        assertTrue(dart.callMethod("flutter_security_tool", "stringDecrypt", "aGVsbG8=").isError());
    }

    @Test
    public void aesHelpersRoundTripBytesTextAndFiles() throws Exception {
        byte[] sealed = AesUtil.encryptText("plain text", KEY, IV);
        // Ten bytes of text are padded up to one 16-byte block.
        assertEquals(16, sealed.length);
        assertEquals("plain text", AesUtil.decryptToString(sealed, KEY, IV));
        // With key and IV swapped, decryptToString returns null rather than throwing.
        assertNull(AesUtil.decryptToString(sealed, IV, KEY));

        File in = tmp.newFile("in");
        // 5000 bytes is 312.5 blocks, so the file helpers must handle a padded last block.
        Files.write(in.toPath(), new byte[5000]);
        String sealedFile = new File(tmp.getRoot(), "sealed").getPath();
        String outFile = new File(tmp.getRoot(), "out").getPath();
        assertTrue(AesUtil.encryptFile(in, KEY, IV, sealedFile));
        assertTrue(AesUtil.decryptFile(new File(sealedFile), KEY, IV, outFile));
        assertArrayEquals(new byte[5000], Files.readAllBytes(new File(outFile).toPath()));
    }

    @Test
    public void decryptChainedFileUndoesTheBlockChainingThenAes() throws Exception {
        byte[] plain = "thirty-two bytes of plain text!!".getBytes();
        // NoPadding works here because the 32-byte text is exactly two blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AesUtil.hexToBytes(KEY), "AES"),
                new IvParameterSpec(AesUtil.hexToBytes(IV)));
        byte[] sealed = cipher.doFinal(plain);
        // For 32 bytes, positions 0 to 23 are XORed with positions 8 to 31 and 24 to 31 stay as
        // they are, so the chaining can be undone from the end backwards before AES-CBC
        // decryption.
        byte[] chained = sealed.clone();
        for (int i = 0; i < chained.length - 8; i++) {
            chained[i] ^= sealed[i + 8];
        }
        File in = tmp.newFile("chained");
        Files.write(in.toPath(), chained);
        String out = new File(tmp.getRoot(), "plain").getPath();
        assertTrue(AesUtil.decryptChainedFile(in, out, KEY, IV));
        assertArrayEquals(plain, Files.readAllBytes(new File(out).toPath()));
    }
}
