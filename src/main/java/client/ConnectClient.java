/*
 * Wraps a lazily created ConnManager and its current Connection session behind one client object.
 * The Builder collects the context, logger, connection factory, observers and parameter supplier.
 * The constructor combines them with the persisted timeouts, hosts and link session into an
 * AppConfig and installs it in ConfigurationManager, and the ConnManager and Connection later read
 * that global config. start logs in. send, subscribe, unsubscribe and refreshAtomInfo only act
 * when the session state is 6 or higher and the manager is busy. stop and destroy drop the sender
 * and the local subscriptions. applyConnConfig writes the persisted settings that a later
 * constructor reads, and init clears them.
 */
package client;

import android.content.Context;
import android.text.TextUtils;

import connection.Connection;
import connection.ConnManager;
import connection.ConnectionFactory;
import connection.ResultCallback;

import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.uint.UInt16;

import app.config.AppConfig;
import app.config.ConfigurationManager;

import app.backup.HttpBackupManager;

import app.connection.ConnectionListener;
import app.connection.InkeProtocol;

import app.cache.ConnConfig;
import app.cache.ConnectionPipelineFactory;
import app.cache.ConnectionTimeoutConfig;
import app.cache.IpManager;
import app.cache.LinkSessionManager;

import address.ServerAddress;

import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import function.Collector;

import app.validate.CryptoKey;

import org.json.JSONArray;
import org.json.JSONObject;

import app.crypto3.RsaKeyStore;

import user.Uid;
import com.wellara.luban.comm.conn.core.uint.UInt32;

import app.util.AppLog;
import app.util.Logger;

import app.sender.MessageSender;
import app.sender.SendRequest;

import app.subscribe.Subscriber;

public class ConnectClient {
    public static final String TAG = "InKeConnClient";

    /**
     * Null until the first getManager call; destroy sets it back to null, so the next call builds
     * a fresh manager from the current global config.
     */
    public ConnManager connectionManager; //连接管理器

    public Context appContext;

    /**
     * Created by the first send that passes the state checks, and dropped by stop and destroy so
     * the next send builds a sender on the current manager.
     */
    public MessageSender requestSender;

    /**
     * Round-robin counter for the ipSupplier lambda; it lives on this client, so the rotation
     * carries across reconnects.
     */
    public AtomicInteger atomIndex = new AtomicInteger(0);

    /**
     * Keyed by subscription command id, so one id has at most one Subscriber; the same map
     * instance is handed to the manager in start.
     */
    public final Map<String, Subscriber> subscriptions = new ConcurrentHashMap<>();
    /**
     * Loaded in the constructor from LinkSessionManager and replaced by applyConnConfig; both
     * places also copy it into the global config's session.
     */
    public UInt32 linkSession = null;

    /**
     * Used by stop; unlike destroy it keeps the manager, so the client can be started again with
     * the same session object.
     */
    private void clearState() {
        this.requestSender = null;
        subscriptions.clear();
    }

    public UInt32 getLinkSession() {
        return this.linkSession;
    }




    public String serializeArray(JSONArray array) {
        return getManager().buildArrayBody(array);
    }

    public List<ConnectionListener> getObservers() {
        return getConnection().getObservers();
    }

    public ServerAddress getActiveAtom() {
        return getConnection().getActiveAtom();
    }

    public Connection getConnection() {
        return getManager().getSession();
    }

    public Context getContext() {
        return this.appContext;
    }

    /**
     * The manager is built from the factory and observers that the constructor placed in
     * ConfigurationManager, so it reflects the Builder values.
     */
    public ConnManager getManager() {
        if (connectionManager == null) { //懒加载模式
            connectionManager = new ConnManager(ConfigurationManager.getConfig().getConnectionFactory(),
                    ConfigurationManager.getConfig().getObservers());
        }
        return connectionManager;
    }

    public Map<String, Subscriber> getSubscriptions() {
        return subscriptions;
    }

    public Uid getInfoConfig() {
        return getManager().getUserInfo();
    }

    /**
     * True only when a session exists and the manager reports busy; start treats true as already
     * started or starting and rejects a second start.
     */
    public boolean isConnected() {
        if (getConnection() == null) {
            return false;
        }
        return getManager().isBusy();
    }

    public void resetConnection() {
        getManager().reset();
    }

    /**
     * Three outcomes: state below 2 logs not established; state 6 or higher with a busy manager
     * refreshes; every other case logs the not-logged-in error.
     */
    public void refreshAtomInfo() {
        if (getConnection().getState() < 2) {
            AppLog.error(TAG, "refreshAtomInfo 连接未建立", new InkeConnException("连接未建立"));
            return;
        }
        if (getConnection().getState() >= 6
                && getManager().isBusy()) {
            getManager().refresh();
        } else {
            AppLog.error(TAG, "refreshAtomInfo 发送消息失败-未登录", new InkeConnException("发送消息失败-未登录"));
        }
    }

    /**
     * After release the field is nulled, so any later call on this client lazily builds a new
     * ConnManager rather than reusing the released one.
     */
    public void destroy() {
        this.requestSender = null;
        subscriptions.clear();
        getManager().release();
        connectionManager = null;
    }

    public boolean isSameGroup(JSONObject object) {
        return getConnection().isSameGroup(object);
    }

    /**
     * With no session the observer is logged and dropped, not queued, so it must be registered
     * again once a session exists.
     */
    public void registerConnStateObserver(ConnectionListener observer) {
        if (getConnection() == null) {
            AppLog.debug(TAG, "registerConnStateObserver getConnection() is null");
            return;
        }
        getConnection().addObserver(observer);
    }

    public void unregisterConnStateObserver(ConnectionListener observer) {
        if (getConnection() == null) {
            return;
        }
        getConnection().removeObserver(observer);
    }

    /**
     * Goes straight to the session with no state check, unlike send, so the caller decides whether
     * the connection is ready.
     */
    public Future<Void> sendPacket(@NonNull InkeProtocol protocol, @NonNull ResultCallback callback) {
        return getConnection().sendPacket(protocol, callback);
    }

    public static class Builder {

        /**
         * Copied into AppConfig.strict by the constructor.
         */
        public boolean strict = false;

        public Context appContext; // 需要的应用级别上下文

        /**
         * Only used by build when no connectionFactory was set, as the argument to
         * ConnectionPipelineFactory.
         */
        public boolean parallelConnect = false;

        public function.Function<CryptoKey, String> signFunction;

        public ConnectionFactory connectionFactory;

        /**
         * Stays null unless addObserver is called, and is passed to the config as is.
         */
        public List<ConnectionListener> observers = null; // 外部传递的观察者

        public Logger logger;

        /**
         * The default throws on get, so a real supplier must be set before anything reads the
         * config's rawInfoSupplier.
         */
        public Collector<JSONObject> paramsSupplier = new Collector<JSONObject>() {
            @Override
            public JSONObject get() {
                throw new IllegalStateException("配置原子参数~，需要自行实现");
            }
        }; //获取原子参数


        public Builder(@NonNull Context context) {
            this.appContext = context;
        }

        public Builder() {}

        /**
         * Static accessors read by the ConnectClient constructor.
         */
        public static Context getAppContext(Builder builder) {
            return builder.appContext;
        }

        public static ConnectionFactory getConnectionFactory(Builder builder) {
            return builder.connectionFactory;
        }

        public static List getObservers(Builder builder) {
            return builder.observers;
        }

        public static Collector getParamsSupplier(Builder builder) {
            return builder.paramsSupplier;
        }

        public static Logger loggerOf(Builder builder) {
            return builder.logger;
        }

        public static boolean isStrict(Builder builder) {
            return builder.strict;
        }

        public Builder setStrict(boolean strict) {
            this.strict = strict;
            return this;
        }

        /**
         * The list is created on first use; the same observer can be added twice and will then be
         * notified twice.
         */
        public Builder addObserver(ConnectionListener observer) {
            if (observers == null) {
                observers = new CopyOnWriteArrayList<>();
            }

            observers.add(observer);
            return this;
        }

        public Builder setParallelConnect(boolean parallelConnect) {
            this.parallelConnect = parallelConnect;
            return this;
        }

        public Builder setLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Logger getLogger() {
            return logger;
        }

        public Builder setParamsSupplier(Collector<JSONObject> paramsSupplier) {
            this.paramsSupplier = paramsSupplier;
            return this;
        }

        public Builder setSignFunction(function.Function<CryptoKey, String> signFunction) {
            this.signFunction = signFunction;
            return this;
        }

        public Builder setConnectionFactory(ConnectionFactory connectionFactory) {
            this.connectionFactory = connectionFactory;
            return this;
        }

        /**
         * Fills in the Android logger and a pipeline factory that uses the parallelConnect flag when
         * these were not set. Observers may stay null.
         */
        public ConnectClient build() {
            if (logger == null) {
                logger = new Logger.AndroidLogger();
            }

            if (connectionFactory == null) {
                connectionFactory = new ConnectionPipelineFactory(parallelConnect);
            }

            return new ConnectClient(this);
        }
    }



    /**
     * Checks run in order: missing session gives 1004, then state and busy, then a null body gives
     * 1003. A null body sent while not logged in therefore gets 1004, not 1003.
     */
    public void send(SendRequest request) {

        if (getConnection() == null) {
            request.callback.onResponse(1004, "connect is not alive", null);
            return;
        }

        if (getConnection().getState() >= 6 && getManager().isBusy()) {
            if (request.body == null) {
                request.callback.onResponse(1003, "发送数据为空", null);
                return;
            }

            if (this.requestSender == null) {
                this.requestSender = new MessageSender(getManager());
            }

            this.requestSender.send(request);
        } else {
            request.callback.onResponse(1004, "发送消息失败-未登录", null);
        }

    }

    /**
     *根据订阅ID 取消一个订阅
     * @param cmd  订阅ID
     * @param callback  当前订阅请求的结果
     */
    public boolean unsubscribe(@NonNull String cmd, ResultCallback callback) {

        if (callback == null) {
            callback = ResultCallback.EMPTY_CALLBACK;
        }

        // The login check comes before the id check, so an empty id while logged out reports 1004.
        if (getConnection().getState() < 6 || !getManager().isBusy()) {
            callback.onFail(1004, new InkeConnException("发送消息失败-未登录"), null);
            return false;
        }

        if (TextUtils.isEmpty(cmd)) {
            callback.onFail(3003, new InkeConnException("反订阅id为空"), null);
            return false;
        }

        // The entry is removed before the unsubscribe request is sent, so it is gone locally even
        // if the request later fails; an unknown id reports 3001.
        Subscriber subscriber = subscriptions.remove(cmd);

        if (subscriber == null) {

            AppLog.info(TAG, "订阅ID还没有注册:" + cmd);
            callback.onFail(3001, new InkeConnException("订阅ID还没有注册:" + cmd), null);
            return false;
        }


        subscriber.unsubscribe(callback);
        return true;
    }

    // 订阅事件
    public boolean subscribe(@NonNull String commandId, ResultCallback callback) {

        if (callback == null) { // null object 模式
            callback = ResultCallback.EMPTY_CALLBACK;
        }

        if (getConnection().getState() < 6 || !getManager().isBusy()) {
            callback.onFail(1004, new InkeConnException("发送消息失败-未登录"), null);
            return false;
        }

        // An empty id and an already registered id both report code 3001.
        if (TextUtils.isEmpty(commandId)) {
            callback.onFail(3001, new InkeConnException("订阅id为空"), null);
            return false;
        }

        Subscriber subscriber = subscriptions.get(commandId);

        if (subscriber != null) {
            AppLog.info(TAG, "订阅ID已注册:" + commandId);
            callback.onFail(3001, new InkeConnException("订阅ID已注册:" + commandId), null);
            return false;
        }

        // The subscriber is stored right after the request is issued, without waiting for the
        // callback, so a failed subscribe still blocks a second subscribe with the same id until
        // it is unsubscribed.
        subscriber = new Subscriber(getManager(), commandId);
        subscriber.subscribe(callback); // 发起订阅

        subscriptions.put(commandId, subscriber);
        return true;
    }

    /**
     * 启动Conn
     */
    public void start(@NonNull Uid request, ResultCallback callback) {

        if (callback == null) {
            callback = ResultCallback.EMPTY_CALLBACK;
        }

        // Rejects with 2001 whenever isConnected is true, which needs both a session and a busy
        // manager.
        if (isConnected()) {
            callback.onFail(2001, new InkeConnException("已开启或正在开启，不能重复开启"), null); //已开启，不能重复开启
            return;
        }

        // The live subscriptions map is passed in, so the manager works on the same entries that
        // subscribe and unsubscribe change.
        getManager().start(request, callback, getSubscriptions());
    }

    /**
     * 停止连接
     */
    public void stop(ResultCallback callback) {

        if (callback == null) {
            callback = ResultCallback.EMPTY_CALLBACK;
        }

        // Logout is requested first, and local state is cleared right away without waiting for the
        // logout result.
        getManager().logout(callback);

        clearState();

    }

    // 应用服务端下发的连接配置
    public void applyConnConfig(ConnConfig config) {
        // A null config is ignored, and the persisted settings keep their previous values.
        if (config == null) {
            return;
        }

        IpManager.saveHosts(config.hosts);

        // Also persisted, so the next constructor loads this same session value.
        linkSession = UInt32.fromInt(config.linkSession);
        ConfigurationManager.getConfig().session = linkSession;

        HttpBackupManager.setBackupUris(config.singleBackupUris);

        // Saved as given; on load the constructor multiplies the connect, handshake, login and
        // subscribe values by 1000 but not the heartbeat interval. Values already in this client's
        // config are not updated here.
        ConnectionTimeoutConfig.saveTimeouts(config.heartbeatInterval, config.connectTimeout, config.handshakeTimeout, config.loginTimeout,
                config.subscribeTimeout, config.backupConnectTimeout, config.backupReadTimeout);

        LinkSessionManager.saveSession(config.linkSession);
    }

    //获取一个packet
    public InkeProtocol newPacket(UInt16 cmd) {
        return getManager().newPacket(cmd);
    }


    //清理持久化的连接配置
    public void init() {
        // Clears the four stores that applyConnConfig writes, but not the in-memory linkSession or
        // the installed config.
        IpManager.clearHosts();
        HttpBackupManager.clearBackupUris();
        ConnectionTimeoutConfig.resetTimeouts();
        LinkSessionManager.clearSession();
    }

    //同步历史消息
    public void syncHistory(String msg, ResultCallback callback) {

        Connection connection = getManager().getSession();

        // Needs a session with a channel; the callback is not replaced by an empty one here, so
        // the caller must pass one.
        if (connection == null || !connection.hasActiveChannel()) {
            callback.onFail(1004, new InkeConnException("连接不可用"), null);
            return;
        }

        // The wrapper only logs and forwards, so the caller sees the same code, error and JSON.
        getManager().sendWithLiveId(msg, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
             AppLog.info(TAG, "syncHistoryMsg send success:" + json);
                callback.onSuccess(json);
            }

            @Override
            public void onFail(int code, @Nullable Throwable throwable, JSONObject json) {
                AppLog.error(TAG, "syncHistoryMsg send failed:" + json, throwable);
                callback.onFail(code, throwable, json);
            }
        });
    }



    // constructor
    public ConnectClient(Builder builder) {
        this.appContext = Builder.getAppContext(builder);

        // The context is set before RsaKeyStore and the timeout loads below, which read stored
        // values.
        ConfigurationManager.getInstance().setContext(appContext);

        AppConfig config = new AppConfig();

        // build fills in a default factory and logger, but calling this constructor with a plain
        // Builder skips those defaults.
        config.connectionFactory = Builder.getConnectionFactory(builder);

        config.observers = Builder.getObservers(builder);

        // The key store is created after setContext, so it can reach stored values through the
        // context.
        config.rsaManager = new RsaKeyStore(appContext);

        // Converted to milliseconds for Connection's CONNECT_TIMEOUT_MILLIS; a stored 10 becomes
        // 10000.
        config.connectTimeout = ConnectionTimeoutConfig.CONNECT_TIMEOUT.load() * 1000;

        // Unlike the timeouts around it, the heartbeat interval is not multiplied by 1000.
        config.heartbeatInterval = ConnectionTimeoutConfig.HEARTBEAT_INTERVAL.load();

        config.handshakeTimeout = ConnectionTimeoutConfig.HANDSHAKE_TIMEOUT.load() * 1000;

        config.loginTimeout = ConnectionTimeoutConfig.LOGIN_TIMEOUT.load() * 1000;

        config.subscribeTimeout = ConnectionTimeoutConfig.SUBSCRIBE_TIMEOUT.load() * 1000;

        config.readTimeoutSeconds = 120;

        // Asked for one address per call; a null return means no hosts are stored.
        config.ipSupplier = () -> {
            List<ServerAddress> addresses = IpManager.loadHosts();
            if (addresses == null || addresses.size() < 1) { // 没有地址就停止连接
                return null;
            }

            // Round-robin over the stored hosts: with 3 hosts and the counter at 0, calls pick
            // index 1, then 2, then 0, then 1 again.
            return addresses.get(atomIndex.incrementAndGet() % addresses.size());
        };



        config.rawInfoSupplier = Builder.getParamsSupplier(builder);
        config.logger = Builder.loggerOf(builder);
        config.strict = Builder.isStrict(builder);
        config.signFunction = builder.signFunction;

        // Reads the value that applyConnConfig saved, so the session survives a restart until init
        // clears it.
        linkSession = UInt32.fromInt(LinkSessionManager.loadSession());
        config.session = linkSession;

        // Installed last, so readers of ConfigurationManager.getConfig, such as getManager and the
        // Connection constructor, get a fully filled config.
        ConfigurationManager.getInstance().setConfig(config);

    }
}
