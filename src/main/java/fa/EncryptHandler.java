/*
 * Outbound pipeline step that encrypts InkeProtocol bodies just before they are written and lets
 * any other message pass through untouched; the cipher is injected as a Function.
 */
package fa;

import app.connection.InkeProtocol;

import connection.Connection;

import function.Function;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

/**
 * Encrypts each outgoing body (taken from text when only text is set) with the session cipher.
 */
public class EncryptHandler extends ChannelOutboundHandlerAdapter {
    public final Connection connection;
    public final Function<byte[], byte[]> encrypt;

    public EncryptHandler(Connection connection, Function<byte[], byte[]> encrypt) {
        this.connection = connection;
        this.encrypt = encrypt;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof InkeProtocol) {
            InkeProtocol protocol = (InkeProtocol) msg;
            // fillBody must run first, because a packet that carries only text would otherwise
            // reach the cipher with an empty body and go out empty.
            FrameEncoder.fillBody(protocol);
            protocol.body = encrypt.apply(protocol.body);
        }
        super.write(ctx, msg, promise);
    }
}
