/*
 * Singleton function that maps a Netty ChannelFuture to its channel; composition delegates to
 * Functions, and SimpleConnectStrategy chains it with ActiveChannelPredicate.
 */
package connect;

import io.netty.channel.ChannelFuture;

import function.Function;
import function.Functions;

public final class ChannelFromFuture implements Function {

    public static final ChannelFromFuture INSTANCE = new ChannelFromFuture();

    private ChannelFromFuture() {
    }

    @Override
    public Function andThen(Function other) {
        return Functions.andThen(this, other);
    }

    @Override
    public final Object apply(Object f) {
        // An argument that is not a ChannelFuture throws ClassCastException.
        return ((ChannelFuture) f).channel();
    }

    @Override
    public Function compose(Function other) {
        return Functions.compose(this, other);
    }
}
