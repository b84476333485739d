/*
 * Sends the logout request and turns its response into a LogoutResultEvent, in the same way
 * LoginManager handles login. sendLogout arms a timeout that dispatches a type 4 TimeoutEvent
 * unless a logout response cancels it first. scheduleLogout retries through an exponential
 * backoff, and cancel stops both. The timeout length is taken from the config's login timeout. A
 * successful response also clears the session group id that login stored.
 */
package session.login;

import app.config.AppConfig;
import app.config.ConfigurationManager;

import app.connection.InkeProtocol;

import app.util.AppLog;
import app.util.NetUtil;

import backoff.Debouncer;
import backoff.ExponentialBackoff;
import backoff.TimeoutEvent;

import connection.ConnManager;
import connection.Connection;
import connection.ResultCallback;

import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.lock.qual.GuardedBy;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import app.protocol.CommandIds;

public class LogoutManager {
    public static final String TAG = "Logout";
    public final Connection sessionStore;
    public final ConnManager connection;
    public final AppConfig appConfig;
    public final ExponentialBackoff backoff = new ExponentialBackoff(400, 1.5F, 2000);
    public final Debouncer timeoutScheduler;
    public volatile long startTime = NetUtil.elapsedRealtime();

    @GuardedBy(value = {"this"})
    public volatile boolean loggedIn;

    public LogoutManager(ConnManager connection) {
        this.connection = connection;
        this.appConfig = ConfigurationManager.getConfig();
        this.sessionStore = connection.getSession();
        this.timeoutScheduler = new Debouncer(
                this.appConfig.getExecutor(), this.appConfig.getLoginTimeout(), TimeUnit.MILLISECONDS
        );
    }
    /**
     * Every logout response, successful or not, resets the backoff and stops the timer before the
     * result is dispatched to LoginHelper.
     */
    private void onLogoutResponse(InkeProtocol packet) {
        AppLog.info("Logout", "logout response: " + packet);
        this.backoff.reset();
        this.timeoutScheduler.cancel();
        // Clearing the group id undoes what LoginManager.onLoginResult stored.
        if (NetUtil.isDefaultType(packet)) {
            this.loggedIn = false;
            this.sessionStore.setGroupId(null);
        }

        this.connection.dispatch(new LogoutResultEvent(packet.text, packet.rescode));
    }
    /**
     * A null callback is allowed here, and it hears only whether the request was sent; the logout
     * result itself arrives through onResponse.
     */
    public void sendLogout(ResultCallback callback) {
        JSONObject json = this.appConfig.getRawInfo();
        this.connection.sendBusiness(CommandIds.LOGOUT, json, new ResultCallback() {
            @Override
            public void onFail(int code, @Nullable Throwable throwable, JSONObject extra) {
                AppLog.error("Logout", "logout send failed", throwable);
                if (callback != null) {
                    callback.onFail(code, throwable, extra);
                }

            }

            @Override
            public void onSuccess(JSONObject data) {
                AppLog.info("Logout", "logout send success");
                if (callback != null) {
                    callback.onSuccess(data);
                }

            }
        });
        this.timeoutScheduler.schedule(() -> {
                    TimeoutEvent event = new TimeoutEvent(4, timeoutScheduler.delayMillis());

                    connection.dispatch(event);
                }
        );
    }

    public void onResponse(InkeProtocol packet) {
        if (CommandIds.LOGOUT.equals(packet.cmd)) {
            onLogoutResponse(packet);
        }
    }

    /**
     * A null callback is replaced by EMPTY_CALLBACK for the retried send, which runs on the config
     * executor after the backoff delay.
     */
    public void scheduleLogout(ResultCallback callback) {
        final ResultCallback safeCallback = (callback == null) ? ResultCallback.EMPTY_CALLBACK:callback;
        this.backoff.runWithBackoff(this.appConfig.getExecutor(), new Runnable() {
            @Override
            public void run() {
                LogoutManager.this.sendLogout(safeCallback);
            }
        });
    }
    /**
     * Called from LoginHelper.onShutdown; loggedIn and the group id are left as they are.
     */
    public void cancel() {
        this.backoff.cancelPending();
        this.timeoutScheduler.cancel();

    }
}
