/*
 * Builds the handshake request body. A version and the id of the stored RSA public key are written
 * in clear, followed by one RSA-encrypted block that holds a length-prefixed hashed session id and
 * a length-prefixed nonce. The constructor generates the 8-character nonce, which HandshakeClient
 * keeps in order to decrypt the reply.
 */
package handshake;

import com.wellara.luban.comm.conn.core.uint.UInt16;

import app.config.AppConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.Charset;
import java.util.Locale;

import com.wellara.luban.comm.conn.core.uint.UInt8;
import user.Uid;

import app.util.NetUtil;

public class HandshakeRequest {
    public static final UInt16 PROTOCOL_VERSION = UInt16.fromInt(1);

    public UInt16 version = PROTOCOL_VERSION;
    public UInt8 encryptedPublicId;
    public String nonce;

    public static final Charset UTF8 = Charset.forName("utf-8");
    public UInt16 nonceLength;
    public byte[] nonceBytes;
    public UInt16 sessionIdLength;
    public byte[] sessionIdBytes;
    public AppConfig config;

    public HandshakeRequest(Uid userInfo, AppConfig config) {
        this.config = config;

        // The id comes from the RSA key loaded now, so a key saved after an expiry is used by the
        // next request.
        this.encryptedPublicId = UInt8.of(config.getRsaManager().loadKey().publicId);
        nonce = NetUtil.randomString(8);
        nonceBytes = nonce.getBytes(UTF8);
        nonceLength = UInt16.fromInt(nonceBytes.length);

        // The session id is derived from the user id, so the same user always yields the same
        // bytes.
        String sessionId = hashSessionId(userInfo.uid);
        sessionIdBytes = sessionId.getBytes(UTF8);
        sessionIdLength = UInt16.fromInt(sessionIdBytes.length);

    }

    /**
     * The decimal uid is joined with a fixed suffix, MD5-hashed and lower-cased with an English
     * locale, so the result does not depend on the device's language.
     */
    public static String hashSessionId(long sessionId) {
        String seed = String.valueOf(sessionId);
        String combined = seed + "::SALT_PLACEHOLDER";
        return NetUtil.md5(combined).toLowerCase(Locale.ENGLISH);
    }

    public void writeTo(ByteBuf buffer) {
        version.writeTo(buffer);
        encryptedPublicId.writeTo(buffer);

        // Each 2 is the UInt16 length prefix. With a 32-byte session id and an 8-byte nonce, this
        // gives 2+32+2+8 = 44.
        int dataLen =
                2 + sessionIdBytes.length
                        + 2 + nonceBytes.length;
        ByteBuf data = Unpooled.buffer(dataLen);
        try {
            // 会话id。
            sessionIdLength.writeTo(data);
            data.writeBytes(sessionIdBytes);
            // 随机字符串
            nonceLength.writeTo(data);
            data.writeBytes(nonceBytes);

            // 重新读取出来的数据。
            byte[] dataBytes = new byte[data.readableBytes()];
            data.readBytes(dataBytes);
            // 使用rsa加密
            byte[] encrypted = config.getRsaManager().encrypt(dataBytes);

            buffer.writeBytes(encrypted);

        } finally {
            // data is released in finally, so it is freed even if encryption throws.
            data.clear();
            ReferenceCountUtil.release(data);
        }

    }
}
