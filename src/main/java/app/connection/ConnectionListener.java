package app.connection;

import address.ServerAddress;

/**
 * Callbacks for the connection lifecycle, covering connecting, channel state, login, logout,
 * packets, user events and errors.
 */
public interface ConnectionListener {
    void onChannelActive2();

    void onLoginSuccess(long uid);

    void onPacketReceived(InkeProtocol packet);

    /**
     * The second argument is named as a start timestamp here, while the connect success and
     * failure callbacks take an elapsed cost time.
     */
    void onConnecting(ServerAddress remoteAddress, long beginTimestamp);

    void onUserEvent(Object event);

    void onExceptionCaught(Throwable cause);

    void onConnectFailed(Throwable cause,
                         long costTime);

    void onChannelInActive();

    void onConnectSuccess(ServerAddress remoteAddress, long costTime);

    void onLoginStart();

    void onLogoutSuccess();

    void onLogoutStart();
}
