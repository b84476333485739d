/*
 * Tests the long-connection pipeline that Connection.initPipeline installs on a Netty
 * EmbeddedChannel, plus the bare frame codec and the RSA key store. setUp puts an AppConfig into
 * ConfigurationManager, gives the connection a ByteCipher backed by one PacketCipher, and records
 * each packet the observer sees in received. send pushes a packet outbound and copies out the
 * encoded frame. Those bytes are then written back inbound, so each test covers both the encoding
 * and decoding sides of one pipeline. The frame test calls FrameEncoder and FrameDecoder directly
 * with a null context.
 */
package app.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import app.config.AppConfig;
import app.config.ConfigurationManager;
import app.crypto3.RsaKeyStore;
import app.crypto3.RsaUtils;
import app.util.Logger;
import app.util.NetUtil;
import com.wellara.luban.comm.conn.core.crypto.RsaKey;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import connection.ByteCipher;
import connection.Connection;
import crypto.PacketCipher;
import fa.FrameDecoder;
import fa.FrameEncoder;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.Cipher;
import ja.ConnectionStateObserver;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LongConnectionCoreTest {
    /**
     * Filled by the observer in the order packets leave the inbound side of the pipeline.
     */
    private final List<InkeProtocol> received = new ArrayList<>();
    private EmbeddedChannel channel;

    @Before
    public void setUp() {
        AppConfig config = new AppConfig();
        config.logger = Logger.DEFAULT;
        // The shared ConfigurationManager gets both context and config before the Connection is
        // created.
        ConfigurationManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        ConfigurationManager.getInstance().setConfig(config);
        Connection connection = new Connection();
        PacketCipher cipher = new PacketCipher("session-key");
        // Outbound bodies are encrypted and inbound ones decrypted by the same PacketCipher, so
        // whatever this pipeline sends it can read back.
        connection.setSessionKey(new ByteCipher() {
            public byte[] encrypt(byte[] data) { return cipher.encrypt(data); }
            public byte[] decrypt(byte[] data) { return cipher.decrypt(data); }
        });
        connection.addObserver(new ConnectionStateObserver(connection, config) {
            @Override
            public void onPacketReceived(InkeProtocol packet) {
                received.add(packet);
            }
        });
        channel = new EmbeddedChannel();
        // On an EmbeddedChannel, writeOutbound and writeInbound run the installed handlers
        // synchronously on the test thread.
        connection.initPipeline(channel.pipeline());
    }

    /**
     * Each packet gets a fresh sequence number from NetUtil, uid 0 and session 77; head and text
     * are the JSON header and the body as strings.
     */
    private static InkeProtocol packet(int cmd, String head, String text) {
        InkeProtocol p = new InkeProtocol();
        p.cmd = UInt16.fromInt(cmd);
        p.seq = NetUtil.nextUInt16();
        p.uid = UInt32.fromInt(0);
        p.session = UInt32.fromInt(77);
        p.headerInJson = head;
        p.text = text;
        return p;
    }

    /**
     * Returns the one encoded frame the pipeline produced; the ByteBuf read from the outbound
     * queue belongs to the test, hence the release after copying.
     */
    private byte[] send(InkeProtocol p) {
        assertTrue(channel.writeOutbound(p));
        ByteBuf buf = channel.readOutbound();
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        buf.release();
        return bytes;
    }

    /**
     * Joins a then b, so several frames can reach the decoder in a single read.
     */
    private static byte[] join(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void packetsRoundTripThroughThePipelineAcrossSplitAndJoinedReads() throws Exception {
        byte[] first = send(packet(0x4006, "{\"msg-id\":1}", "{\"uid\":9,\"bus_buf\":{\"a\":1}}"));
        byte[] second = send(packet(0x4007, "{\"msg-id\":2}", "second"));
        // 24-byte header: cmd at offset 4, bodyLength at 18, headLength at 20; the body goes encrypted
        ByteBuf header = Unpooled.wrappedBuffer(first);
        assertEquals(0x4006, header.getUnsignedShort(4));
        int bodyLength = header.getUnsignedShort(18);
        int headLength = header.getInt(20);
        // Frame size is the fixed header plus the JSON head plus the body, i.e. HEAD_LENGTH +
        // headLength + bodyLength.
        assertEquals(first.length, InkeProtocol.HEAD_LENGTH + headLength + bodyLength);
        String body = new String(first, first.length - bodyLength, bodyLength, "UTF-8");
        // The plaintext key bus_buf must not show in the body bytes, proving the body went through
        // the session cipher.
        assertTrue(!body.contains("bus_buf"));

        byte[] all = join(first, second);
        // Cuts at 0, 10, first.length + 5 and the end give three reads. The first is 10 bytes of
        // the first header, the second is the rest of the first frame plus 5 bytes of the second,
        // and the third is the remainder, so the decoder must carry bytes over between reads.
        int[] cuts = {0, 10, first.length + 5, all.length};
        for (int i = 0; i + 1 < cuts.length; i++) {
            channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(all, cuts[i], cuts[i + 1])));
        }
        assertEquals(2, received.size());
        assertEquals(UInt16.fromInt(0x4006), received.get(0).cmd);
        // The body is compared to the JSON as JSONObject re-serialises it, not to the raw string
        // that was sent.
        assertEquals(new JSONObject("{\"uid\":9,\"bus_buf\":{\"a\":1}}").toString(), received.get(0).text);
        assertEquals(1, new JSONObject(received.get(0).headerInJson).getLong("msg-id"));
        assertEquals(UInt32.fromInt(77), received.get(1).session);
        assertEquals("second", received.get(1).text);
    }

    @Test
    public void inboundDropsRepeatedMsgIdAndOutboundStampsMaxIdAndXid() throws Exception {
        // Frames with msg-id 7, 3 and 7 arrive in one buffer, then a frame with an empty header.
        // Only the repeated 7 is dropped, so 3 of the 4 packets are delivered: the lower id 3
        // still passes.
        byte[] seven = send(packet(0x5004, "{\"msg-id\":7}", "push"));
        byte[] three = send(packet(0x5004, "{\"msg-id\":3}", "push"));
        channel.writeInbound(Unpooled.wrappedBuffer(join(seven, join(three, seven))));
        channel.writeInbound(Unpooled.wrappedBuffer(send(packet(0x5004, "", "no id"))));
        assertEquals(3, received.size());

        // Outbound handling writes into the packet's own headerInJson, which is why stamped can be
        // inspected after send.
        send(packet(0x4006, "{\"long-uid\":5}", "x"));
        InkeProtocol stamped = packet(0x4006, "{\"long-uid\":5}", "y");
        send(stamped);
        JSONObject head = new JSONObject(stamped.headerInJson);
        // max-id is the highest msg-id received so far, 7, even though a 3 arrived in between.
        assertEquals(7, head.getLong("max-id"));
        // Fields already in the header are kept next to the added ones.
        assertEquals(5, head.getLong("long-uid"));
        int xid = head.getInt("xid");
        send(stamped = packet(0x4006, "", "z"));
        // xid rises by one per outbound packet and is added even when the header starts empty.
        assertEquals(xid + 1, new JSONObject(stamped.headerInJson).getInt("xid"));
    }

    @Test
    public void malformedAndPartialFramesOnTheBackupPath() {
        InkeProtocol p = packet(0x4006, "{\"k\":1}", "body");
        byte[] frame = new FrameEncoder().encode(p).array();
        // getLength gives the full encoded size: header, JSON head and body.
        assertEquals(p.getLength(), frame.length);

        // false selects the lenient mode: a bad length, as tested below, drops the bytes instead
        // of throwing.
        FrameDecoder decoder = new FrameDecoder(false);
        ByteBuf partial = Unpooled.wrappedBuffer(Arrays.copyOf(frame, frame.length - 1));
        // A frame one byte short decodes to null and consumes nothing, so the same bytes can be
        // decoded again once more data has arrived.
        assertNull(decoder.decode(null, partial));
        assertEquals(frame.length - 1, partial.readableBytes());
        InkeProtocol back = decoder.decode(null, Unpooled.wrappedBuffer(frame));
        assertArrayEquals(NetUtil.toUtf8Bytes("body"), back.body);
        assertArrayEquals(NetUtil.toUtf8Bytes("{\"k\":1}"), back.headBytes);

        byte[] corrupt = Arrays.copyOf(frame, frame.length);
        // Bytes 20 to 23 hold the head length; all 0xFF reads as -1 as a signed int, a length no
        // frame can have.
        Arrays.fill(corrupt, 20, 24, (byte) 0xFF);
        ByteBuf lenient = Unpooled.wrappedBuffer(corrupt);
        assertNull(decoder.decode(null, lenient));
        // The lenient decoder discards every readable byte of the bad frame.
        assertEquals(0, lenient.readableBytes());
        try {
            // The strict decoder throws CorruptedFrameException for the same bytes.
            new FrameDecoder(true).decode(null, Unpooled.wrappedBuffer(corrupt));
            fail();
        } catch (CorruptedFrameException expected) {
        }
    }

    @Test
    public void rsaKeyStoreSavesLoadsAndEncrypts() throws Exception {
        RsaKeyStore store = new RsaKeyStore(RuntimeEnvironment.getApplication());
        // With nothing saved, loadKey falls back to public id 1 and DEFAULT_PUBLIC_KEY.
        assertEquals(1, store.loadKey().publicId);
        assertEquals(RsaKeyStore.DEFAULT_PUBLIC_KEY, store.loadKey().publicKey);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The saved text is the Base64 of the X.509-encoded public key, passed through
        // RsaUtils.shiftText with true; loadKey returns exactly this text.
        String stored = RsaUtils.shiftText(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP), true);
        store.saveKey(RsaKey.fromJson(new JSONObject().put("public_id", 5).put("public_key", stored).toString()));
        // A separate store instance sees the saved id and key text.
        RsaKey loaded = new RsaKeyStore(RuntimeEnvironment.getApplication()).loadKey();
        assertEquals(5, loaded.publicId);
        assertEquals(stored, loaded.publicKey);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Only the matching private key can turn the output back into the input, so encrypt used
        // the saved key with PKCS#1 v1.5 padding.
        assertEquals("nonce123", new String(cipher.doFinal(store.encrypt("nonce123".getBytes())), "UTF-8"));
    }
}
