/*
 * Sends the login request, tracks whether the session is logged in, and turns each login response
 * into a LoginResultEvent on the connection. login arms a timeout that dispatches a type 1
 * TimeoutEvent unless a response cancels it first, and scheduleLogin retries through the
 * exponential backoff. refreshAtomInfo reuses the login command; the refreshing flag makes the
 * next login response be swallowed rather than treated as a login. A NEED_RELOGIN code on any
 * other command marks the next login request with is_reload.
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

import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.CommandIds;
import app.protocol.ResultCodes;

public class LoginManager {
    public static final String TAG = "Login";
    public final Connection sessionStore; // 当前连接的会话存储（groupId 等）
    public final ConnManager connection; // 连接管理器，用于发送协议消息
    public final AppConfig appConfig; // 应用配置（超时时间等）
    public final ExponentialBackoff backoff = new ExponentialBackoff(400, 1.5F, 2000); // 指数退避器：用于登录失败重试
    public final Debouncer timeoutScheduler; // 防抖定时器：用于登录超时检测
    /**
     * Set true only by a login response that passes NetUtil.isDefaultType; cleared by reset, by
     * markLoggedOut, and by LoginHelper on logout or channel loss.
     */
    @GuardedBy(value = {"this"})
    public volatile boolean loggedIn; // 当前是否已登录（线程安全标志位）
    /**
     * Initialised at construction, so a cost can be computed even before the first login; each
     * login call restamps it.
     */
    public volatile long lastLoginTime = NetUtil.elapsedRealtime(); // 上次发起登录的时间（用于计算耗时）

    public volatile boolean needRelogin = false; // 是否标记为需要重新登录（当服务端返回 NEED_RELOGIN 时设置）

    /**
     * Covers one request at a time: if a login starts while a refresh is in flight, login clears
     * this flag, and the refresh's response is then handled as a login response.
     */
    public volatile boolean refreshing = false; // 是否正在刷新原子信息（区分登录和刷新场景）

    public LoginManager(ConnManager connection) {
        this.connection = connection;
        this.appConfig = ConfigurationManager.getConfig();
        this.sessionStore = connection.getSession();
        // 防抖定时器：用于登录超时检测
        this.timeoutScheduler = new Debouncer(
                this.appConfig.getExecutor(), // 线程池：用于执行定时任务
                this.appConfig.getLoginTimeout(), // 超时时间
                TimeUnit.MILLISECONDS);
    }

    /**
     * Runs LoginResultConsumer over the response text, which stores each object's gid as the
     * session group id.
     */
    private void parseLoginResult(InkeProtocol packet) {
        // 解析登录成功后的 JSON 数据，如群组信息（gid）
        NetUtil.parseJsonMessages(packet.text, new LoginResultConsumer(this));
    }

    /**
     * Called from LoginHelper.onShutdown, so neither a pending retry nor a stale timeout outlives
     * the connection.
     */
    public void reset() {
        this.loggedIn = false; // 重置登录状态为未登录
        this.backoff.cancelPending(); // 取消待执行的重试任务
        this.timeoutScheduler.cancel(); // 取消待执行的超时任务
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    /**
     * Sends the raw info under CommandIds.LOGIN with no timeout or backoff; a send failure clears
     * refreshing, so the next login response is not swallowed.
     */
    public void refreshAtomInfo() {
        // 标记为正在刷新（区分登录）
        this.refreshing = true;
        JSONObject json = this.appConfig.getRawInfo();
        // 发送登录协议（实际是刷新原子信息）
        this.connection.sendBusiness(
                CommandIds.LOGIN,
                json,
                new ResultCallback() {

                    @Override
                    public void onFail(int code, @Nullable Throwable throwable, JSONObject extra) {
                        // 发送失败：取消刷新标记
                        LoginManager.this.refreshing = false;
                        AppLog.error("Login", "refreshAtomInfo send failed", throwable);
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        AppLog.info("Login", "refreshAtomInfo send success");
                    }
                });
    }

    /**
     * The callback hears only whether the send went out; the result comes later through
     * onResponse, and the type 1 timeout armed here fires only if onLoginResponse or reset has not
     * cancelled it.
     */
    public void login(ResultCallback callback) {
        // 取消刷新标记（标记为登录场景）
        this.refreshing = false;
        // Stamped before sending, so cost covers the send and the reply; for example, stamped at
        // 5000 and answered at 5320 gives a cost of 320.
        this.lastLoginTime = NetUtil.elapsedRealtime();
        // 构建登录消息体
        JSONObject json = this.appConfig.getRawInfo();
        // 1. 处理重新登录标记（服务端返回 NEED_RELOGIN 时设置）
        if (this.needRelogin) {
            this.markReload(json);
            this.needRelogin = false;
        }

        // 2. 发送登录协议
        this.connection.sendBusiness(
                CommandIds.LOGIN, // 命令：login
                json,
                new ResultCallback() {

                    @Override
                    public void onFail(int code, @Nullable Throwable throwable, JSONObject extra) {
                        AppLog.error("Login", "login send failed", throwable);
                        // 回调外部
                        callback.onFail(code, throwable, extra);
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        AppLog.info("Login", "login send success");
                        // 回调外部
                        callback.onSuccess(data);
                    }
                });

        // 3. 启动登录超时定时器（如果超时未收到登录响应）
        this.timeoutScheduler.schedule(() -> {
            // 构造超时事件
            TimeoutEvent event = new TimeoutEvent(1, this.timeoutScheduler.delayMillis()); // type=1：登录超时
                    // 分发超时事件
                    this.connection.dispatch(event);
        });
    }

    public void markLoggedOut() {
        // 标记登录状态为 false
        this.loggedIn = false;
    }

    private void markReload(JSONObject json) {
        try {
            // 标记为重新登录
            json.put("is_reload", true);
        } catch (JSONException e) {
            // JSON 序列化异常不应该发生，直接抛运行时异常
            throw new RuntimeException("impossible", e);
        }
    }

    private void onLoginResponse(InkeProtocol packet) {
        AppLog.info("Login", "login response: " + packet);
        // A refresh response returns here before the backoff, the timer or loggedIn are touched,
        // and no LoginResultEvent is dispatched for it.
        if (this.refreshing){
            this.refreshing = false;
            return;
        }
        // 1. 登录响应到达：重置退避器（登录成功/失败均重置）
        this.backoff.reset();
        // 2. 取消登录超时定时器（已收到响应）
        this.timeoutScheduler.cancel();

        // 3. 处理登录结果
        if (NetUtil.isDefaultType(packet)) {
            this.loggedIn = true; // 标记为已登录
            this.parseLoginResult(packet); // 解析登录结果
        } else {
            // 登录失败：打印日志
            AppLog.warn("Login", "login failed, reLogin");
        }

        // 4. 计算登录耗时
        long cost = NetUtil.elapsedRealtime() - lastLoginTime;
        
        // 5. 发送登录结果
        this.connection.dispatch(new LoginResultEvent(packet.text, packet.rescode, cost));
    }

    /**
     * Login responses are chosen by command; any other packet is only checked for NEED_RELOGIN and
     * is otherwise left to the other modules.
     */
    public void onResponse(InkeProtocol packet) {
        // 判断是否为登录协议
        if (CommandIds.LOGIN.equals(packet.cmd)) {
            // 处理登录协议
            this.onLoginResponse(packet);
        } else if (packet.rescode.equals(ResultCodes.NEED_RELOGIN)) {
            this.needRelogin = true; // 标记需要重新登录
        }
    }

    /**
     * optString yields "" when gid is absent, so the group id is then set to the empty string
     * rather than null.
     */
    public void onLoginResult(JSONObject json) {

        String gid = json.optString("gid");
        AppLog.info("Login", "login result, gid: " + gid + ", retCode: " + json.optInt("retcode"));
        this.sessionStore.setGroupId(gid);
    }

    /**
     * The login runs on the config executor after the backoff's delay, with the resolved callback
     * receiving that attempt's send result.
     */
    public void scheduleLogin(ResultCallback callback) {
        // 兜底空回调：避免 NPE
        final ResultCallback safeCallback = (callback == null) ? ResultCallback.EMPTY_CALLBACK : callback;
        this.backoff.runWithBackoff(this.appConfig.getExecutor(), new Runnable() {
            @Override
            public void run() {
                LoginManager.this.login(safeCallback);
            }
        });
    }
}
