/*
 * Callback interface for connection events: connecting, connect result, login, logout, packets,
 * errors, inactivity and shutdown. Every method has an empty default, so implementers override
 * only the events they need.
 */
package app.connection;

import address.ServerAddress;

public interface ConnectionListener {
    default void onShutdown() {
    }

    default void onLoginSuccess(long uid) {
    }

    default void onPacketReceived(InkeProtocol packet) {
    }

    /**
     * Receives a start timestamp. The connect success and failure callbacks receive an elapsed
     * costTime instead.
     */
    default void onConnecting(ServerAddress remoteAddress, long beginTimestamp) {
    }

    default void onUserEvent(Object event) {
    }

    default void onExceptionCaught(Throwable cause) {
    }

    default void onConnectFailed(Throwable cause,
                         long costTime) {
    }

    default void onChannelInActive() {
    }

    default void onConnectSuccess(ServerAddress remoteAddress, long costTime) {
    }

    default void onLoginStart() {
    }

    default void onLogoutSuccess() {
    }

    default void onLogoutStart() {
    }
}
