/*
 * Drives the per-connection authentication sequence of handshake, login and logout on top of a
 * ConnManager, and also serves as the connection's listener and byte cipher. startHandshake stores
 * the caller's callback and sends a handshake. The managers then report outcomes as events that
 * arrive in onUserEvent. There, a successful HandshakeResult starts login, a successful
 * LoginResultEvent ends in completeLogin, and failures report to the pending callback and schedule
 * retries. Each incoming packet is offered to all three managers, and each one picks out its own
 * commands.
 */
package session.login;

import android.text.TextUtils;

import connection.ByteCipher;
import connection.ConnManager;
import connection.ResultCallback;

import com.wellara.luban.comm.conn.core.InkeConnException;

import address.ServerAddress;

import app.connection.ConnectionListener;
import app.connection.ConnectionNotifier;
import app.connection.InkeProtocol;

import app.util.AppLog;
import app.util.NetUtil;

import backoff.TimeoutEvent;

import handshake.HandshakeClient;
import handshake.HandshakeResult;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.CommandIds;

public class LoginHelper implements ConnectionListener, ByteCipher {
    public static final String TAG = "LoginHelper";
    public final HandshakeClient handshakeManager; // 握手管理器（频道级）
    public final LoginManager loginManager; // 登录管理器（用户级）
    public final LogoutManager logoutManager; // 登出管理器（用户级）
    public final LoginStateListener listener; // 连接监听器（外部回调）

    /**
     * Set by startHandshake; completeLogin, a handshake failure, a login failure and the handshake
     * and login timeouts each report to it once and then null it.
     */
    public ResultCallback pendingLoginCallback;
    /**
     * Set by logout; cleared by a successful LogoutResultEvent or a logout timeout, and otherwise
     * kept so that scheduled retries report to the same caller.
     */
    public ResultCallback pendingLogoutCallback;

    public LoginHelper(ConnManager connection, LoginStateListener listener) {
        this.listener = listener;
        // The handshake client shares the connection with the two managers and is also the cipher
        // behind encrypt and decrypt.
        this.handshakeManager = new HandshakeClient(connection, CommandIds.HANDSHAKE);
        this.loginManager = new LoginManager(connection);
        this.logoutManager = new LogoutManager(connection);
    }
    public boolean isLoggedIn() {
        return this.loginManager.isLoggedIn();
    }

    public void refreshAtomInfo() {
        loginManager.refreshAtomInfo();
    }



    @Override
    public void onChannelInActive() {
        this.loginManager.markLoggedOut(); // 重置登录状态为未登录（等待重连后重新登录）
        this.handshakeManager.cipher = null; // the session key belongs to the lost link
    }

    @Override
    public void onUserEvent(Object evt) {
        // Events are tested with separate ifs rather than else-if, but since the classes differ
        // each event enters at most one branch.
        if (evt instanceof HandshakeResult) {
            // 握手结果事件：获取握手结果
            HandshakeResult result = (HandshakeResult) evt;
            if (result.success) {
                // 握手成功：触发登录流程
                AppLog.info("LoginHelper", "2. handshake success, start login");
                // The listener is null-checked here and at every other call site, so a helper
                // built without a listener still runs the whole sequence.
                if (this.listener != null) {
                    this.listener.onHandshakeSuccess();
                }
                // 发送登录请求
                this.loginManager.login(new ResultCallback() {

                    @Override
                    public void onFail(int code, @Nullable Throwable throwable, JSONObject extra) {
                        if (LoginHelper.this.pendingLoginCallback != null) {
                            // 回调外部：登录失败
                            LoginHelper.this.pendingLoginCallback.onFail(code, throwable, extra);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                    }
                });

            } else {
                // 握手失败：重试握手
                AppLog.info("LoginHelper", "2. handshake fail");
                // Reports code 2003 with the handshake's reason, then drops the callback; the
                // rehandshake that follows is given EMPTY_CALLBACK, so its retries report to
                // nobody.
                if (this.pendingLoginCallback != null) {
                    // 回调外部：登录失败
                    this.pendingLoginCallback.onFail(2003, new InkeConnException("握手失败" + "," + result.reason + "正在重试.."), null);
                    this.pendingLoginCallback = null;
                }

                // 重新握手
                this.handshakeManager.reHandshake("handshake failed", ResultCallback.EMPTY_CALLBACK);
            }
        }
        if (evt instanceof LoginResultEvent) {
            LoginResultEvent result = (LoginResultEvent) evt;

            // success here is the rescode equality computed in LoginResultEvent, while
            // LoginManager sets loggedIn from NetUtil.isDefaultType; the two tests are separate.
            if (result.success) {
                // 登录成功：解析登录结果
                AppLog.info("LoginHelper", "3. login success, prepared for business msg. Oh Ye!");
                // The same response text is parsed a second time: LoginManager already ran it
                // through LoginResultConsumer before dispatching this event, and this pass feeds
                // each object to completeLogin.
                NetUtil.parseJsonMessages(result.text, new LoginCompleteConsumer(this));
            } else {
                // 登录失败：触发退避重试
                AppLog.info("LoginHelper", "3. login fail");
                // Code 2004 marks a login failure, as 2003 marks a handshake failure. The retry
                // uses EMPTY_CALLBACK, so once the caller has been told, later attempts are
                // silent; a later completeLogin then finds no pending callback and only notifies
                // the listener.
                if (this.pendingLoginCallback != null) {
                    // 回调外部：登录失败
                    this.pendingLoginCallback.onFail(2004, new InkeConnException("登录失败" + "," + result.resCode + "正在重试.."), null);
                    this.pendingLoginCallback = null; // 清空回调
                }
                this.loginManager.scheduleLogin(ResultCallback.EMPTY_CALLBACK);
            }

        }
        if (evt instanceof LogoutResultEvent) {
            LogoutResultEvent result = (LogoutResultEvent)evt;
            if (result.success) {
                AppLog.info("LoginHelper", "logout success !!");
                // Clears LoginManager's flag here; LogoutManager has already cleared its own flag
                // and the group id.
                this.loginManager.markLoggedOut();
                String jsonStr = result.json;
                JSONObject json=null;
                // An empty or unparsable body still counts as a successful logout, and the caller
                // then receives null data.
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        json = new JSONObject(jsonStr);
                    } catch (JSONException e) {
                        AppLog.info("LoginHelper", "logout success, json parse fail:" + e.getMessage());
                    }

                }
                if (this.pendingLogoutCallback != null) {
                    this.pendingLogoutCallback.onSuccess(json);
                    this.pendingLogoutCallback = null;
                }
                if (this.listener != null) {
                    this.listener.onLoggedOut();
                }
            }else{

                // The failure is reported, but the callback is kept and passed to scheduleLogout,
                // so the retried send reports its own send success or failure through it again.
                if (this.pendingLogoutCallback != null) {
                    // 回调外部：登出失败
                    this.pendingLogoutCallback.onFail(-1, new InkeConnException("退出登录失败" + "," + result.resCode + "正在重试.."), null);

                }
                this.logoutManager.scheduleLogout(this.pendingLogoutCallback);
            }
        }
        if (evt instanceof TimeoutEvent) {
            // LoginManager dispatches type 1 and LogoutManager type 4; type 0 is reported like a
            // handshake failure, with code 2003. Any other type is ignored.
            int timeoutType = ((TimeoutEvent) evt).type;

            if (timeoutType == 0) {
                if (this.pendingLoginCallback != null) {
                    this.pendingLoginCallback.onFail(2003, new InkeConnException("握手超时"), null);
                    this.pendingLoginCallback = null;
                }
            }
            if (timeoutType == 1) {
                if (this.pendingLoginCallback != null) {
                    this.pendingLoginCallback.onFail(2004, new InkeConnException("登录超时"), null);
                    this.pendingLoginCallback = null;
                }
            }
            if (timeoutType == 4) {
                if (this.pendingLogoutCallback != null) {
                    this.pendingLogoutCallback.onFail(2004, new InkeConnException("退出登录超时"), null);
                    this.pendingLogoutCallback = null;
                }

            }
        }
    }

    /**
     * A send failure is reported to the caller, and a rehandshake starts with that same callback,
     * so each failed send can report to it again. A successful send needs no action here, because
     * the result arrives as a HandshakeResult event.
     */
    private void sendHandshake(ResultCallback resultCallback) {
        this.handshakeManager.handshake(new ResultCallback() {
            @Override
            public void onFail(int code, @Nullable Throwable throwable, JSONObject extra) {
                resultCallback.onFail(code, throwable, extra);
                LoginHelper.this.handshakeManager.reHandshake("send handshake fail", resultCallback);
            }

            @Override
            public void onSuccess(JSONObject data) {
            }
        });
    }

    /**
     * Login is started only from a successful HandshakeResult or a scheduled retry, so this is the
     * way into the sequence.
     */
    public void startHandshake(ResultCallback callback) {
        AppLog.info("LoginHelper", "1. channelActive, start handshake");
        this.pendingLoginCallback = callback;
        // 启动握手流程
        sendHandshake(callback);
    }

    /**
     * Overwrites any earlier pending logout callback. A send failure reports and schedules a
     * backoff retry that carries the same callback; the response arrives later as a
     * LogoutResultEvent.
     */
    public void logout(ResultCallback callback) {
        this.pendingLogoutCallback = callback;
        this.logoutManager.sendLogout(new ResultCallback() {

            @Override
            public void onFail(int code, @Nullable Throwable throwable, JSONObject extra) {
                if (LoginHelper.this.pendingLogoutCallback != null) {
                    LoginHelper.this.pendingLogoutCallback.onFail(code, throwable, extra);
                }

                LoginHelper.this.logoutManager.scheduleLogout(LoginHelper.this.pendingLogoutCallback);
            }

            @Override
            public void onSuccess(JSONObject data) {
            }
        });
    }


    @Override
    public byte[] decrypt(byte[] bytes) {
        return this.handshakeManager.decrypt(bytes);
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return this.handshakeManager.encrypt(bytes);
    }

    @Override
    public void onShutdown() {
        // 重置各子模块状态（开启新连接的初始化）
        this.handshakeManager.resetRetry(); // 重置握手重试计数
        this.loginManager.reset(); // 重置登录状态
        this.logoutManager.cancel(); // 取消登出任务（适配重连）
    }

    @Override
    public void onPacketReceived(InkeProtocol packet) {
        // 分发响应报文到各认证模块
        this.handshakeManager.handleResponse(packet); // 握手模块处理响应
        this.loginManager.onResponse(packet); // 登录模块处理响应
        this.logoutManager.onResponse(packet); // 登出模块处理响应
    }


    /**
     * Reached through LoginCompleteConsumer once for each JSON object the parser hands over. If
     * there are several, only the first finds the pending callback, but the listener hears every
     * call.
     */
    public void completeLogin(JSONObject json) {

        if (this.pendingLoginCallback != null) {
            this.pendingLoginCallback.onSuccess(json);
            this.pendingLoginCallback = null;
        }

        if (this.listener != null) {
            // 回调外部：登录成功
            this.listener.onLoggedIn();
        }
    }

    @Override
    public void onConnecting(ServerAddress serverAddress, long current) {
        ConnectionNotifier.notifyConnecting(this, serverAddress, current);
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
    public void onConnectFailed(Throwable throwable, long current) {
        ConnectionNotifier.notifyConnectFailed(this, throwable, current);
    }

    @Override
    public void onConnectSuccess(ServerAddress serverAddress, long current) {
        ConnectionNotifier.notifyConnectSuccess(this, serverAddress, current);
    }

    @Override
    public void onExceptionCaught(Throwable throwable) {
        ConnectionNotifier.notifyExceptionCaught(this, throwable);
    }

    @Override
    public void onLoginSuccess(long current) {
        ConnectionNotifier.notifyLoginSuccess(this, current);
    }

    @Override
    public void onLogoutSuccess() {
        ConnectionNotifier.notifyLogoutSuccess(this);
    }
}
