/*
 * Delivers one user event object. accept passes the held object and the given listener to the held
 * connection's notifyUserEventTo, and chaining goes through Consumers.andThen.
 */
package connection;

import app.connection.ConnectionListener;

import function.Consumers;
import function.SeqConsumer;

public final class ObjectConsumer implements SeqConsumer {
    private final Connection session;
    private final Object obj;

    public ObjectConsumer(Connection conn, Object obj) {
        this.session = conn;
        this.obj = obj;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        session.notifyUserEventTo(obj, (ConnectionListener) someone);
    }
}
