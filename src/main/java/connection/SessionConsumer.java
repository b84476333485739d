/*
 * Reports an active channel to one listener. accept hands the listener to the held connection's
 * notifyChannelActive, and andThen chains through Consumers.andThen.
 */
package connection;

import app.connection.ConnectionListener;

import function.Consumers;
import function.SeqConsumer;

public final class SessionConsumer implements SeqConsumer {
    private final Connection session;

    public SessionConsumer(Connection conn) {
        session = conn;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        session.notifyChannelActive((ConnectionListener) someone);
    }
}
