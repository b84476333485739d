/*
 * Static helpers, one for each ConnectionListener callback. Each takes the target listener first,
 * followed by that callback's arguments.
 */
package app.connection;

import address.ServerAddress;

public final class ConnectionNotifier {

    public static void notifyShutdown(ConnectionListener listener) {

    }

    public static void notifyLoginSuccess(ConnectionListener listener, long uid) {

    }

    public static void notifyPacketReceived(ConnectionListener listener, InkeProtocol packet) {

    }

    public static void notifyConnecting(ConnectionListener listener,
                                        ServerAddress remoteAddress, long costTime) {

    }

    public static void notifyUserEvent(ConnectionListener listener, Object event) {

    }

    public static void notifyExceptionCaught(ConnectionListener listener, Throwable cause) {

    }

    public static void notifyConnectFailed(ConnectionListener listener,
                                           Throwable cause, long costTime) {}

    public static void notifyChannelInactive(ConnectionListener listener) {}

    public static void notifyConnectSuccess(ConnectionListener listener,
                                            ServerAddress remoteAddress, long costTime) {

    }

    public static void notifyLoginStart(ConnectionListener listener) {

    }

    public static void notifyLogoutSuccess(ConnectionListener listener) {

    }

    public static void notifyLogoutStart(ConnectionListener listener) {

    }
}
