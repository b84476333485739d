package fa;

import app.connection.InkeProtocol;
import app.util.NetUtil;

import connection.Connection;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Fills a decoded frame's headerInJson and text from its bytes; DecryptHandler, next in line,
 * refills text once the body is decrypted.
 */
public class BodyDecodeHandler extends SimpleChannelInboundHandler<InkeProtocol> {
    public final Connection connection;

    public BodyDecodeHandler(Connection connection) {
        this.connection = connection;
    }

    public void record(InkeProtocol msg) {
        msg.headerInJson = NetUtil.fromUtf8Bytes(msg.headBytes);
        // Built from the body as received; when DecryptHandler follows, this text is refilled from
        // the decrypted body.
        msg.text = NetUtil.fromUtf8Bytes(msg.body);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, InkeProtocol msg) {
        record(msg);
        // Must be forwarded, or the handlers after this one never see the frame.
        ctx.fireChannelRead(msg);
    }
}
