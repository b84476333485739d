/*
 * Turns a byte stream into InkeProtocol frames. Each pass reads the fixed header and checks that
 * the declared head and body lengths fit. It rewinds and waits until both have fully arrived, then
 * copies them into headBytes and body. The outer decode loops, so several frames that arrive in
 * one read all come out together.
 */
package fa;

import app.connection.InkeProtocol;
import app.util.AppLog;

import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt8;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

/**
 * Reads the frames FrameEncoder writes, however TCP splits or joins them. A header whose head
 * length cannot be held is corrupt: strict (debug) decoders throw, others drop what was read.
 */
public class FrameDecoder extends ByteToMessageDecoder {
    public static final String TAG = "FrameDecoder";
    /**
     * When true, an oversized head length throws a CorruptedFrameException; when false, it is
     * logged and the buffered bytes are dropped.
     */
    public final boolean strict;

    public FrameDecoder(boolean strict) {
        this.strict = strict;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        InkeProtocol msg;
        while ((msg = decode(ctx, in)) != null) {
            out.add(msg);
        }
    }

    /**
     * Returns the next whole frame, or null (leaving the bytes unread) while it has not all come.
     */
    public InkeProtocol decode(ChannelHandlerContext ctx, ByteBuf in) {
        if (in.readableBytes() < InkeProtocol.HEAD_LENGTH) {
            return null;
        }
        // The reader index is marked so that a partial frame can be rewound and read again whole
        // on a later call.
        in.markReaderIndex();
        InkeProtocol msg = new InkeProtocol();
        msg.mark = UInt8.readFrom(in);
        msg.version = UInt16.readFrom(in);
        msg.basicFlags = UInt8.readFrom(in);
        msg.cmd = UInt16.readFrom(in);
        msg.seq = UInt16.readFrom(in);
        msg.uid = UInt32.readFrom(in);
        msg.session = UInt32.readFrom(in);
        msg.rescode = UInt16.readFrom(in);
        msg.bodyLength = UInt16.readFrom(in);
        msg.headLength = UInt32.readFrom(in);
        // The sum is done in long arithmetic because headLength can reach 4294967295, which would
        // overflow an int sum.
        long rest = msg.headLength.longValue() + msg.bodyLength.getUnsignedValue();
        if (rest > Integer.MAX_VALUE - InkeProtocol.HEAD_LENGTH) {
            // Everything readable is skipped, because after a bad length the next frame boundary
            // cannot be found.
            in.skipBytes(in.readableBytes());
            CorruptedFrameException e = new CorruptedFrameException("head length too large: " + msg);
            if (strict) {
                throw e;
            }
            AppLog.error(TAG, "drop corrupt frame", e);
            return null;
        }
        // rest counts only the bytes after the header, which has already been consumed at this
        // point.
        if (in.readableBytes() < rest) {
            in.resetReaderIndex();
            return null;
        }
        msg.headBytes = new byte[(int) msg.headLength.longValue()];
        in.readBytes(msg.headBytes);
        msg.body = new byte[msg.bodyLength.getUnsignedValue()];
        in.readBytes(msg.body);
        return msg;
    }
}
