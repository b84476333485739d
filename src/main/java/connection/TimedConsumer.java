/*
 * Holds a connection and a login time fixed at construction. For each listener it is applied to,
 * it calls notifyLoginSuccessTo with that time, and chaining goes through Consumers.andThen.
 */
package connection;

import app.connection.ConnectionListener;

import function.Consumers;
import function.SeqConsumer;

public final class TimedConsumer implements SeqConsumer {
    private final Connection session;
    private final long timestamp;

    public TimedConsumer(Connection conn, long time) {
        session = conn;
        timestamp = time;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        session.notifyLoginSuccessTo(timestamp, (ConnectionListener) someone);
    }
}
