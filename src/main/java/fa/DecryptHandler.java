/*
 * Inbound pipeline step that replaces each frame's body with its decrypted bytes, rebuilds text
 * from them and passes the frame on; the cipher is injected as a Function.
 */
package fa;

import app.connection.InkeProtocol;
import app.util.NetUtil;

import connection.Connection;

import function.Function;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Decrypts each received body with the session cipher and sets text from the result.
 */
public class DecryptHandler extends SimpleChannelInboundHandler<InkeProtocol> {
    public final Connection connection;
    public final Function<byte[], byte[]> decrypt;

    public DecryptHandler(Connection connection, Function<byte[], byte[]> decrypt) {
        this.connection = connection;
        this.decrypt = decrypt;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, InkeProtocol msg) {
        // The body is overwritten in place, so the handlers after this one see only plaintext.
        msg.body = decrypt.apply(msg.body);
        msg.text = NetUtil.fromUtf8Bytes(msg.body);
        ctx.fireChannelRead(msg);
    }
}
