/*
 * Reports a logout success to one listener. accept hands the listener it is given to the held
 * connection's notifyLogoutSuccess, and andThen chains through Consumers.andThen.
 */
package connection;

import app.connection.ConnectionListener;

import function.Consumers;
import function.SeqConsumer;

public final class CleanupConsumer implements SeqConsumer {
    private final Connection session;

    public CleanupConsumer(Connection conn) {
        session = conn;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        session.notifyLogoutSuccess((ConnectionListener) someone);
    }
}
