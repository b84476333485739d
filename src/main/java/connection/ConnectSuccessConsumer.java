package connection;

import address.ServerAddress;

import app.connection.ConnectionListener;

import function.Consumers;
import function.SeqConsumer;

/**
 * Delivers a connect success (onConnectSuccess) with the remote address and time to one listener,
 * both fixed at construction so every listener sees the same values.
 */
public final class ConnectSuccessConsumer implements SeqConsumer {
    private final ServerAddress remoteAddress;
    private final long timestamp;

    public ConnectSuccessConsumer(ServerAddress remoteAddress, long timestamp) {
        this.remoteAddress = remoteAddress;
        this.timestamp = timestamp;
    }

    /**
     * Runs this listener call first, then after, on the same listener.
     */
    @Override
    public SeqConsumer andThen(SeqConsumer after) { return Consumers.andThen(this, after); }

    @Override
    public final void accept(Object someone) {
        // Throws ClassCastException unless applied to a ConnectionListener.
        Connection.notifyConnectedTo(remoteAddress, timestamp, (ConnectionListener) someone);
    }
}
