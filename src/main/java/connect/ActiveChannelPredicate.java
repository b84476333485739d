package connect;

import io.netty.channel.Channel;

import mi.b0_2;
import mi.c0_2;

/**
 * Stateless predicate that keeps a Channel only if it is active. Input that is not a Channel
 * causes a ClassCastException.
 */
public final class ActiveChannelPredicate implements c0_2 {

    public static final ActiveChannelPredicate INSTANCE = new ActiveChannelPredicate();

    private ActiveChannelPredicate() {
    }

    /**
     * The combinators delegate to the shared helper, with only test defined here.
     */
    @Override
    public c0_2 a(c0_2 other) {
        return b0_2.b(this, other);
    }

    @Override
    public c0_2 b(c0_2 other) {
        return b0_2.a(this, other);
    }

    @Override
    public c0_2 negate() {
        return b0_2.a(this);
    }

    @Override
    public final boolean test(Object c) {
        Channel channel = (Channel) c;
        return channel.isActive();
    }
}
