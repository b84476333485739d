package connection;

import app.connection.ConnectionListener;

import function.Consumers;
import function.SeqConsumer;

/**
 * Stateless, so a single shared instance serves all connections; calls onShutdown on each
 * listener it is applied to.
 */
public final class InitConsumer implements SeqConsumer {

    public static final InitConsumer INSTANCE = new InitConsumer();

    private InitConsumer() { super(); }

    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        ((ConnectionListener) someone).onShutdown();
    }
}
