package ja;

import app.config.AppConfig;
import app.connection.ConnectionListener;

import connection.Connection;

/**
 * Registered first on every Connection: when the link drops it asks for a reconnect, which the
 * connection's reconnect policy (SessionHandler's backoff) paces. Failed connects already reconnect
 * in Connection.notifyConnectFailed.
 */
public class ConnectionStateObserver implements ConnectionListener {
    public final Connection connection;
    public final AppConfig config;

    public ConnectionStateObserver(Connection connection, AppConfig config) {
        this.connection = connection;
        this.config = config;
    }

    /**
     * Runs when the channel goes inactive. Calls reconnect with a reason string; when and how
     * often it actually reconnects is set by the connection's reconnect policy.
     */
    @Override
    public void onChannelInActive() {
        connection.reconnect("channel inactive");
    }
}
