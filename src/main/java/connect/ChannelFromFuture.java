package connect;

import io.netty.channel.ChannelFuture;

import mi.w_2;
import mi.x_2;

/**
 * Stateless mapper from a ChannelFuture to its Channel. The cast fails on any other input type.
 */
public final class ChannelFromFuture implements x_2 {

    public static final ChannelFromFuture INSTANCE = new ChannelFromFuture();

    private ChannelFromFuture() {
    }

    /**
     * Composition is delegated to the shared helper, so this type only supplies apply.
     */
    @Override
    public x_2 a(x_2 other) {
        return w_2.a(this, other);
    }

    @Override
    public final Object apply(Object f) {
        ChannelFuture this_ = (ChannelFuture) f;
        return this_.channel();
    }

    @Override
    public x_2 b(x_2 other) {
        return w_2.b(this, other);
    }
}
