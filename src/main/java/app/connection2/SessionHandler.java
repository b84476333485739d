/*
 * Sends messages over a bound connection through an exponential backoff run on the config's
 * executor, and listens to that same connection. Attach binds the connection once and registers
 * the handler as its observer. A successful connect or a shutdown resets the backoff, and shutdown
 * also cancels pending work. All other connection events go on to ConnectionNotifier with this
 * handler as the source.
 */
package app.connection2;

import connection.Connection;

import address.ServerAddress;

import app.config.AppConfig;

import app.connection.ConnectionListener;
import app.connection.ConnectionNotifier;
import app.connection.InkeProtocol;

import backoff.ExponentialBackoff;

import androidx.annotation.IntRange;
import androidx.annotation.FloatRange;

/**
 * 连接处理器：连接成功时重置退避，并按退避策略发送消息。
 */
public class SessionHandler extends ContextAwareHandler implements ConnectionListener {

    public final ExponentialBackoff backoff;
    public final AppConfig config;

    /**
     * The range annotations ask for a base delay of at least 1, a multiplier of at least 1.0 and a
     * soft upper bound of at least 1; they are lint checks only, not enforced at runtime.
     */
    public SessionHandler(AppConfig config,
                          @IntRange(from = 1) int baseDelay,
                          @FloatRange(from = 1.0) float multiplier,
                          @IntRange(from = 1) int softUpperBound) {
        this.backoff = new ExponentialBackoff(baseDelay, multiplier, softUpperBound);
        this.config = config;
    }

    @Override
    public void attach(Connection connection) {
        // super.attach runs first, so a second attach throws before this handler is added as an
        // observer again.
        super.attach(connection);
        connection.addObserver(this);
    }

    @Override
    public void onConnectSuccess(ServerAddress serverAddress, long timestamp) {
        // Only a successful connect or a shutdown resets the backoff; failures leave it as it is.
        backoff.reset();
    }

    @Override
    public void sendMessage(String message) {
       // The send is handed to the backoff as a lambda with the config's executor, so connect runs
       // when the backoff schedules it, and getContext is read at that time.
       this.backoff.runWithBackoff(config.getExecutor(), () -> getContext().connect(message));
    }

    @Override
    public void onShutdown() {
        // Clears the backoff the same way a successful connect does, then also calls
        // cancelPending, which a connect success does not.
        this.backoff.reset();
        this.backoff.cancelPending();
    }

    @Override
    public void onPacketReceived(InkeProtocol protocol) {
        // Each callback from here on forwards its arguments to ConnectionNotifier unchanged, with
        // this handler as the source.
        ConnectionNotifier.notifyPacketReceived(this, protocol);
    }

    @Override
    public void onConnecting(ServerAddress address, long retryCount) {
        ConnectionNotifier.notifyConnecting(this, address, retryCount);
    }

    @Override
    public void onLoginStart() {
        ConnectionNotifier.notifyLoginStart(this);
    }

    @Override
    public void onLogoutStart() {
        ConnectionNotifier.notifyLogoutStart(this);
    }

    @Override
    public void onChannelInActive() {
        ConnectionNotifier.notifyChannelInactive(this);
    }

    @Override
    public void onConnectFailed(Throwable throwable, long retryCount) {
        ConnectionNotifier.notifyConnectFailed(this, throwable, retryCount);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        ConnectionNotifier.notifyExceptionCaught(this, cause);
    }

    @Override
    public void onLoginSuccess(long timeMs) {
        ConnectionNotifier.notifyLoginSuccess(this, timeMs);
    }

    @Override
    public void onLogoutSuccess() {
        ConnectionNotifier.notifyLogoutSuccess(this);
    }

    @Override
    public void onUserEvent(Object event) {
        ConnectionNotifier.notifyUserEvent(this, event);
    }
}
