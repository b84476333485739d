package connection;

import app.connection.ConnectionListener;

import function.Consumers;
import function.SeqConsumer;

/**
 * Stateless, so a single shared instance serves all connections; calls onShutdown on each
 * listener it is applied to.
 */
public final class ShutdownConsumer implements SeqConsumer {

    public static final ShutdownConsumer INSTANCE = new ShutdownConsumer();

    private ShutdownConsumer() { super(); }

    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        ((ConnectionListener) someone).onShutdown();
    }
}
