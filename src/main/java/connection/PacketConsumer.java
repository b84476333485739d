/*
 * Delivers one received InkeProtocol message. For each listener it is applied to, accept calls the
 * held connection's notifyReadTo with that message, so all listeners share the same packet object.
 */
package connection;

import app.connection.ConnectionListener;
import app.connection.InkeProtocol;

import function.Consumers;
import function.SeqConsumer;

public final class PacketConsumer implements SeqConsumer {
    private final Connection session;
    private final InkeProtocol msg;

    public PacketConsumer(Connection conn, InkeProtocol msg) {
        this.session = conn;
        this.msg = msg;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        session.notifyReadTo(msg, (ConnectionListener) someone);
    }
}
