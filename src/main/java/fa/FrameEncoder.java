package fa;

import android.text.TextUtils;

import app.connection.InkeProtocol;
import app.util.NetUtil;

import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes a packet as one frame: the 24-byte header in InkeProtocol's field order (big-endian),
 * then the head JSON, then the body. The body is taken from text when only text is set, and both
 * length fields are recomputed, so callers may set body or headerInJson without them.
 */
public class FrameEncoder extends MessageToByteEncoder<InkeProtocol> {
    private static final UInt16 ZERO16 = UInt16.fromInt(0);
    private static final UInt32 ZERO32 = UInt32.fromInt(0);

    public static void fillBody(InkeProtocol msg) {
        // Acts only when body is empty, so a body already set, such as one EncryptHandler filled,
        // wins over text.
        if (msg.body.length == 0 && !TextUtils.isEmpty(msg.text)) {
            msg.body = NetUtil.toUtf8Bytes(msg.text);
        }
    }

    /**
     * Encodes into an exact-size heap buffer, whose array() is the frame (the HTTP backup posts it).
     */
    public ByteBuf encode(InkeProtocol msg) {
        prepare(msg);
        ByteBuf out = Unpooled.buffer(msg.getLength(), msg.getLength());
        write(msg, out);
        return out;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, InkeProtocol msg, ByteBuf out) {
        prepare(msg);
        write(msg, out);
    }

    private static void prepare(InkeProtocol msg) {
        fillBody(msg);
        // With an empty headerInJson, the headBytes already set are kept.
        if (!TextUtils.isEmpty(msg.headerInJson)) {
            msg.headBytes = NetUtil.toUtf8Bytes(msg.headerInJson);
        }
        // bodyLength has 16 bits, so a 65536-byte body would be written as 0.
        NetUtil.checkArgument(msg.body.length <= 0xFFFF);
        msg.bodyLength = UInt16.fromInt(msg.body.length);
        msg.headLength = UInt32.fromInt(msg.headBytes.length);
    }

    private static void write(InkeProtocol msg, ByteBuf out) {
        // mark, version and basicFlags have no default and must be set; cmd through rescode
        // default to 0.
        msg.mark.writeTo(out);
        msg.version.writeTo(out);
        msg.basicFlags.writeTo(out);
        orZero(msg.cmd).writeTo(out);
        orZero(msg.seq).writeTo(out);
        orZero(msg.uid).writeTo(out);
        orZero(msg.session).writeTo(out);
        orZero(msg.rescode).writeTo(out);
        msg.bodyLength.writeTo(out);
        msg.headLength.writeTo(out);
        // This write order must match the order FrameDecoder reads in.
        out.writeBytes(msg.headBytes);
        out.writeBytes(msg.body);
    }

    private static UInt16 orZero(UInt16 value) {
        return value != null ? value : ZERO16;
    }

    private static UInt32 orZero(UInt32 value) {
        return value != null ? value : ZERO32;
    }
}
