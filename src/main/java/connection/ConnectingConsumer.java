/*
 * A single stateless shared instance whose accept calls onLogoutStart on the listener passed in.
 * The private constructor keeps INSTANCE the only object.
 */
package connection;

import app.connection.ConnectionListener;

import function.Consumers;
import function.SeqConsumer;

public final class ConnectingConsumer implements SeqConsumer {

    public static final ConnectingConsumer INSTANCE = new ConnectingConsumer();

    private ConnectingConsumer() { super(); }

    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        ((ConnectionListener) someone).onLogoutStart();
    }
}
