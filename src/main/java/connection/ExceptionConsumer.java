/*
 * Holds one throwable and passes it, with each listener it is applied to, to
 * Connection.handleExceptionTo. Chaining goes through Consumers.andThen.
 */
package connection;

import app.connection.ConnectionListener;

import function.Consumers;
import function.SeqConsumer;

public final class ExceptionConsumer implements SeqConsumer {
    private final Throwable cause;

    public ExceptionConsumer(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        Connection.handleExceptionTo(cause, (ConnectionListener) someone);
    }
}
