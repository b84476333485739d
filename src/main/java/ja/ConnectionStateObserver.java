package ja;

import app.config.AppConfig;
import app.connection.ConnectionListener;
import app.connection.InkeProtocol;

import address.ServerAddress;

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

    @Override
    public void onChannelInActive() {
        connection.reconnect("channel inactive");
    }

    @Override
    public void onChannelActive2() {
    }

    @Override
    public void onLoginSuccess(long uid) {
    }

    @Override
    public void onPacketReceived(InkeProtocol packet) {
    }

    @Override
    public void onConnecting(ServerAddress remoteAddress, long beginTimestamp) {
    }

    @Override
    public void onUserEvent(Object event) {
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
    }

    @Override
    public void onConnectFailed(Throwable cause, long costTime) {
    }

    @Override
    public void onConnectSuccess(ServerAddress remoteAddress, long costTime) {
    }

    @Override
    public void onLoginStart() {
    }

    @Override
    public void onLogoutSuccess() {
    }

    @Override
    public void onLogoutStart() {
    }
}
