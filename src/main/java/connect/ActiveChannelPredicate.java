/*
 * Singleton predicate that is true when the tested object, cast to a Netty Channel, is active;
 * and, or and negate delegate to PredicateOps.
 */
package connect;

import io.netty.channel.Channel;

import function.Predicate;
import function.PredicateOps;

public final class ActiveChannelPredicate implements Predicate {

    public static final ActiveChannelPredicate INSTANCE = new ActiveChannelPredicate();

    private ActiveChannelPredicate() {
    }

    @Override
    public Predicate and(Predicate other) {
        return PredicateOps.and(this, other);
    }

    @Override
    public Predicate or(Predicate other) {
        return PredicateOps.or(this, other);
    }

    @Override
    public Predicate negate() {
        return PredicateOps.negate(this);
    }

    @Override
    public final boolean test(Object c) {
        // A non-Channel argument throws ClassCastException, and null throws NullPointerException.
        return ((Channel) c).isActive();
    }
}
