/*
 * Owns one Connection and drives login and logout on it. The constructor builds the connection
 * from a factory. start records the user and subscribes the given subscribers. It then registers
 * the login helper, the heartbeat and validate handlers and this object as observers, and
 * connects. Login, logout, reset and release move the connection through numeric states, and login
 * proceeds only while the state is at most 2 and the helper is not logged in. Each listener event
 * is forwarded to ConnectionNotifier, and the send methods wrap JSON bodies with the user's uid
 * before the connection sends the packets.
 */
package connection;

import android.text.TextUtils;

import com.wellara.luban.comm.conn.core.uint.UInt32;
import user.Uid;

import address.ServerAddress;

import org.checkerframework.checker.lock.qual.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.AppConfig;
import app.config.ConfigurationManager;
import app.connection.ConnectionListener;
import app.connection.ConnectionNotifier;
import app.connection.InkeProtocol;
import app.subscribe.Subscriber;
import app.util.AppLog;
import app.util.NetUtil;
import app.validate.ValidateHandler;

import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.quavatro.ingkee.logger.IKLog;

import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.BasicFlags;
import app.protocol.CommandIds;
import app.protocol.ProtocolMark;
import app.protocol.ResultCodes;

import session.login.LoginHelper;
import session.login.LoginStateListener;

import app.heartbeat.HeartbeatHandler;

public class ConnManager implements ConnectionListener {
    public static final String TAG = "ConnManager";

    public final AppConfig config;
    /**
     * The only assignment after construction is in release, which sets it to null. Synchronized
     * methods read it under this object's lock, and the others read the volatile field directly.
     */
    @GuardedBy("this")
    public volatile Connection session;
    /**
     * Set by start and consumed by the first onLoginStart, which clears it so later logins from
     * that path report to EMPTY_CALLBACK.
     */
    public ResultCallback pendingCallback;
    /**
     * Null until start, which treats non-null as already started; reset and setUserInfo(null)
     * clear it.
     */
    public Uid userInfo = null;
    /** 登录任务 */
    public LoginHelper loginTask;

    /**
     * Like the other listener overrides here, this only forwards to ConnectionNotifier with this
     * manager as the source.
     */
    @Override
    public void onPacketReceived(InkeProtocol msg) {
        ConnectionNotifier.notifyPacketReceived(this, msg);
    }

    @Override
    public void onLoginStart() {
        // The callback given to start answers only the first login; clearing it keeps it from
        // being invoked a second time.
        if (pendingCallback != null) {
            login(userInfo, pendingCallback);
            pendingCallback = null;
        } else {
            login(userInfo, ResultCallback.EMPTY_CALLBACK);
        }
    }

    public ConnManager(ConnectionFactory connectionFactory, List<ConnectionListener> ls) {
        // Config is read once here and shared with the heartbeat and validate handlers and with
        // newPacket.
        config = ConfigurationManager.getConfig();
        session = connectionFactory.create(ls);
    }

    public synchronized Connection getSession() {
        return session;
    }

    public @NonNull Uid getUserInfo() {
        return userInfo;
    }

    public boolean isBusy() {
        // No helper means start has not run, so nothing can be in progress.
        if (loginTask == null) {
            return false;
        }
        // Busy while the helper reports logged in, and login refuses in that case.
        return loginTask.isLoggedIn();
    }

    /** 清空账号信息并通知重新登录 */
    public synchronized void reset() {
        Connection c = session;
        // State 2 is set before notifyLoginStart, so a login started in response passes login's
        // check, which accepts 2 or lower.
        c.setState(2);
        setUserInfo(null);
        c.notifyLoginStart();
    }

    public void refresh() {
        loginTask.refreshAtomInfo();
    }

    /** 释放链接资源 */
    public synchronized void release() {
        Connection c = session;
        // The null check makes a second release only reassign null; state 8 is set before shutdown
        // runs.
        if (c != null) {
            c.setState(8);
            c.shutdown();
        }
        session = null;
    }

    /**
     * 注册登录流程和各处理器, 然后发起连接
     */
    public synchronized void start(@NonNull Uid userInfo, ResultCallback callback, Map<String, Subscriber> subscribers) {
        // A non-null user means start already ran with no reset since. The new callback fails with
        // CODE_ALREADY_STARTED and nothing else changes.
        if (this.userInfo != null) {
            callback.onFail(ResultCallback.CODE_ALREADY_STARTED, new InkeConnException("已开启或正在开启，不能重复开启"), null);
            return;
        }
        this.userInfo = userInfo;
        pendingCallback = callback;

        // Each subscriber gets the empty callback, so its outcome is never reported to this
        // caller.
        if (subscribers != null && subscribers.size() > 0) {
            for (Subscriber s : subscribers.values()) {
                s.subscribe(ResultCallback.EMPTY_CALLBACK);
            }
        }

        // A start after stop: the helpers are registered already, and the link may have outlived
        // the logout, so log in on it rather than wait for a channel-active event.
        if (loginTask != null) {
            if (session.hasActiveChannel()) {
                onLoginStart();
            } else {
                session.connect("process start");
            }
            return;
        }

        // Runs on the first start only. The helper's listener reads the session through sessionOf
        // when each event fires, so it acts on the current field rather than a captured
        // connection.
        loginTask = new LoginHelper(this, new LoginStateListener() {
            @Override
            public void onLoggedIn() {
                // Login moves the state to 6 and reports the user's uid, so userInfo must be
                // non-null here.
                sessionOf(ConnManager.this).setState(6);
                sessionOf(ConnManager.this).notifyLoginSuccess(getUserInfo().uid);
            }

            @Override
            public void onLoggedOut() {
                // A logout reported by the helper clears the user and requests a fresh login
                // through reset.
                ConnManager.this.reset();
            }

            @Override
            public void onHandshakeSuccess() {
                // Sets state 4 and then 5 back to back, leaving the connection at 5.
                sessionOf(ConnManager.this).setState(4);
                sessionOf(ConnManager.this).setState(5);
            }
        });
        final Connection c = session;
        // All four observers and the session key are in place before connect, so none misses the
        // first channel events.
        c.addObserver(loginTask);
        c.addObserver(new HeartbeatHandler(ConnManager.this, config));
        c.addObserver(new ValidateHandler(ConnManager.this, config));
        c.addObserver(this);
        c.setSessionKey(loginTask);

        c.connect("process start");
    }

    public synchronized void login(@NonNull Uid userInfo, ResultCallback callback) {

        /* 仅在状态值不大于2且未处于登录中时开始登录 */
        if (getSession().getState() <= 2 && !isBusy()) {
            Connection c = session;

            AppLog.debug(TAG, "start, login: ");

            // State 3 is set before the handshake starts, so a second login arriving meanwhile is
            // refused.
            c.setState(3);
            setUserInfo(userInfo);
            loginTask.startHandshake(callback);
            return;
        }
        callback.onFail(ResultCallback.CODE_ALREADY_STARTED, new InkeConnException("已开启或正在开启，不能重复开启"), null);
    }

    public void dispatch(Object obj) {
        session.handleUserEvent(obj);
    }

    @Override
    public void onUserEvent(Object obj) {
        ConnectionNotifier.notifyUserEvent(this, obj);
    }

    @Override
    public void onLoginSuccess(long time) {
        ConnectionNotifier.notifyLoginSuccess(this, time);
    }

    @Override
    public void onLogoutStart() {
        ConnectionNotifier.notifyLogoutStart(this);
    }

    @Override
    public void onLogoutSuccess() {
        ConnectionNotifier.notifyLogoutSuccess(this);
    }

    public synchronized void logout(ResultCallback callback) {
        final ResultCallback cb = callback;

        AppLog.debug(TAG, "start, logout: ");
        // Without a helper start never ran, so logout fails at once with CODE_1004 and the state
        // is left unchanged.
        if (loginTask == null) {
            cb.onFail(ResultCallback.CODE_1004, new InkeConnException("未登录"), null);
            return;
        }

        Connection c = session;
        // State 7 holds while the helper logs out. A failure leaves it at 7, and only success
        // resets it to 0 before the caller is told.
        c.setState(7);
        loginTask.logout(new ResultCallback() {
            @Override
            public void onFail(int code, @Nullable Throwable throwable, JSONObject responseJson) {
                cb.onFail(code, throwable, responseJson);
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                sessionOf(ConnManager.this).setState(0);
                cb.onSuccess(responseJson);
            }
        });
    }

    /**
     * Reads the field without taking the lock; the anonymous callbacks use it to reach the current
     * connection.
     */
    public static Connection sessionOf(ConnManager me) {
        return me.session;
    }

    @Override
    public void onShutdown() {
        ConnectionNotifier.notifyShutdown(this);
    }

    @Override
    public void onConnecting(ServerAddress addr, long timestamp) {
        ConnectionNotifier.notifyConnecting(this, addr, timestamp);
    }

    @Override
    public void onConnectFailed(Throwable cause, long timestamp) {
        ConnectionNotifier.notifyConnectFailed(this, cause, timestamp);
    }

    @Override
    public void onChannelInActive() {
        ConnectionNotifier.notifyChannelInactive(this);
    }

    @Override
    public void onConnectSuccess(ServerAddress addr, long timestamp) {
        ConnectionNotifier.notifyConnectSuccess(this, addr, timestamp);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        ConnectionNotifier.notifyExceptionCaught(this, cause);
    }

    /**
     * 发送业务请求
     *
     * @param cmd      消息类型
     * @param bodyJson 构造好的消息参数[集]
     */
    public Future<Void> sendBusiness(
            UInt16 cmd,
            @NonNull JSONObject bodyJson,
            @NonNull ResultCallback callback
    ) {
        // The wrapped JSON goes into the packet's text field, while the byte body from newPacket
        // stays empty.
        String body = buildBody(bodyJson);

        InkeProtocol msg = newPacket(cmd);
        msg.text = body;
        return session.sendPacket(msg, callback);
    }

    /**
     * 通过当前连接发送已构造好的协议包
     */
    public @Nullable Future<Void> send(@NonNull InkeProtocol p, @NonNull ResultCallback callback) {
        return session.sendPacket(p, callback);
    }

    public String buildBody(@NonNull JSONObject data) {
        JSONObject packet;
        try {
            // When the connection has a non-empty group id, gid and clientId are written into the
            // caller's own data object. The result wraps data under bus_buf next to uid. Example:
            // uid 42, no group and data {"a":1} give an object with uid 42 and bus_buf {"a":1}.
            // userInfo must be set. If a put throws, the unwrapped data text is returned instead.
            if (data != null && !TextUtils.isEmpty(session.getGroupId())) {
                // 分组id
                data.put("gid", session.getGroupId());
                data.put("clientId", NetUtil.uniqueIdFor(userInfo.uid));
            }
            packet = new JSONObject();
            packet.put("uid", userInfo.uid);
            packet.put("bus_buf", data);
        } catch (JSONException e) {
            IKLog.e(e, e.toString());
            return data.toString();
        }
        return packet.toString();
    }

    public String buildArrayBody(JSONArray data) {
        JSONObject packet;
        try {
            packet = new JSONObject();
            packet.put("uid", userInfo.uid);
            packet.put("bus_buf", data);
        } catch (JSONException e) {
            // Unlike buildBody, there is no fallback here: a JSONException surfaces as an
            // unchecked exception.
            throw new RuntimeException("impossible", e);
        }
        return packet.toString();
    }

    public void setUserInfo(Uid userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * 构造协议包, 包头中带上当前用户的uid
     */
    public InkeProtocol newPacket(UInt16 cmd) {
        InkeProtocol msg = new InkeProtocol();
        // Each packet takes the connection's sequence number as version and a fresh
        // NetUtil.nextUInt16 value as seq.
        msg.version = session.getSequenceNo();
        msg.basicFlags = BasicFlags.DEFAULT;
        msg.cmd = cmd;
        msg.session = config.getSession();
        msg.seq = NetUtil.nextUInt16();
        // The header uid field is 0, and the user's id travels only as long-uid in the JSON
        // header.
        msg.uid = UInt32.fromLong(0);
        msg.rescode = ResultCodes.OK;
        msg.body = InkeProtocol.EMPTY_BYTES;

        msg.mark = ProtocolMark.DEFAULT;

        JSONObject headerjson = new JSONObject();
        try {
            // Without a user the error is logged and the header stays an empty JSON object, so the
            // packet is still built.
            if (userInfo != null) {
                headerjson.put("long-uid", userInfo.uid);
            } else {
                AppLog.error("ConnManager", "uid 不能为null", new Throwable("uid 不能为null"));
            }
        } catch (JSONException e) {
            AppLog.error("ConnManager", "协议构建异常", e);
        }

        msg.headerInJson = headerjson.toString();
        return msg;
    }


    public void sendWithLiveId(String lid, ResultCallback callback) {
        InkeProtocol messageRequest = newPacket(CommandIds.LIVE_ID);
        try {
            String json = messageRequest.headerInJson;
            // The header from newPacket is parsed back, so liveid sits next to long-uid; an empty
            // header starts a new object.
            JSONObject headerjson = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
            headerjson.put("liveid", lid);
            messageRequest.headerInJson = headerjson.toString();
        } catch (Exception e) {
            // Any failure is logged and the packet is still sent without liveid; the send future
            // is discarded.
            AppLog.error("ConnManager", "添加liveid发生异常", e);
        }
        session.sendPacket(messageRequest, callback);
    }
}
