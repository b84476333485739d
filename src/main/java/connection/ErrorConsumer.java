/*
 * Holds a failure cause and timestamp fixed at construction and, for each listener it is applied
 * to, hands them to Connection.notifyConnectFailedTo. Chaining goes through Consumers.andThen.
 */
package connection;

import app.connection.ConnectionListener;

import function.Consumers;
import function.SeqConsumer;

public final class ErrorConsumer implements SeqConsumer {
    private final Throwable cause;
    private final long timestamp;

    public ErrorConsumer(Throwable cause, long timestamp) {
        this.cause = cause;
        this.timestamp = timestamp;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        Connection.notifyConnectFailedTo(cause, timestamp, (ConnectionListener) someone);
    }
}
