/*
 * Drives one Netty client connection on a single-threaded event loop and turns channel events into
 * observer callbacks. connect builds a Bootstrap whose initializer sets up each new channel's
 * pipeline through initPipeline. It adds a write timeout, framing, outbound dedup, encryption,
 * decoding, decryption, inbound dedup, a state watcher and a read timeout, then hands the
 * Bootstrap to a ConnectStrategy, which holds the channel. Failures go to reconnect, which hands
 * the reason to a ContextAwareHandler. Notifications reach observers through NetUtil.forEachItem
 * with consumer objects or through runSafely. shutdown sets a flag that the channel-event and
 * login handlers check before doing anything, then notifies observers and clears the list.
 */
package connection;

import android.text.TextUtils;

import app.config.AppConfig;
import app.config.ConfigurationManager;

import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.uint.UInt16;

import app.connection.ConnectionListener;
import app.connection.InkeProtocol;

import address.ServerAddress;

import fa.BodyDecodeHandler;
import fa.DecryptHandler;
import fa.EncryptHandler;
import fa.FrameDecoder;
import fa.FrameEncoder;

import connect.ConnectStrategy;
import connect.SimpleConnectStrategy;

import app.protocol.ProtocolVersions;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.util.concurrent.Future;

import ja.ConnectionStateObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import androidx.annotation.CallSuper;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unique.UniqueOutboundHandler;
import unique.RecentIdWindow;
import unique.UniqueInboundHandler;

import org.json.JSONObject;

import app.connection2.ContextAwareHandler;
import app.connection2.SessionHandler;

import app.util.AppLog;
import app.util.NetUtil;

// 处理channel的事件,属于InkeConn组建的核心
public class Connection {
    public static final String TAG = "Connection";

    /**
     * One window shared by the inbound and outbound dedup handlers of every pipeline this
     * connection builds.
     */
    public final RecentIdWindow uniqueMsgCache = new RecentIdWindow(2 * 1000);

    /**
     * Empty until set and reset to empty when the channel goes inactive; isSameGroup treats an
     * empty value as matching any group.
     */
    @GuardedBy("this")
    public volatile String groupId = "";
    @GuardedBy("this")
    public volatile ServerAddress activeAtom;
    /**
     * Written under the monitor in shutdown and read through synchronized isShutdown; nothing here
     * sets it back to false.
     */
    @GuardedBy("this")
    public boolean shutdown = false;

    //netty 线程池
    public final EventLoopGroup eventLoopGroup = new NioEventLoopGroup(1);
    @GuardedBy("this")
    public volatile ContextAwareHandler reconnectPolicy;

    /**
     * 0 at start, 1 from notifyConnecting, 2 from notifyConnected; higher values come from
     * setState callers, and ConnectClient checks for 2 and 6.
     */
    public int state = 0;  //连接状态

    public final List<ConnectionListener> observers = new CopyOnWriteArrayList<>();

    /**
     * Read when a channel's pipeline is built, so a later setSessionKey only affects channels
     * initialised after it.
     */
    public ByteCipher sessionKey; //用于数据加解密的会话key

    public final UInt16 sequenceNo = ProtocolVersions.INITIAL_SEQUENCE;

    public final AppConfig config;


    /**
     * Owns the channel: hasActiveChannel, isConnecting and sendPacket all ask this strategy.
     */
    @GuardedBy("this")
    public volatile ConnectStrategy connector = new SimpleConnectStrategy();// 用于连接的策略

    /**
     * Reads the global config, so the ConnectClient constructor must have installed one first; the
     * state observer is the first entry in the observer list.
     */
    public Connection() {
        config = ConfigurationManager.getConfig();
        addObserver(new ConnectionStateObserver(this, config)); // 连接观察者
        setReconnectPolicy(new SessionHandler(config, 400, 1.5f, 2000));// 默认策略
    }

    // 观察channel状态并分发事件
    private ChannelInboundHandlerAdapter createWatchHandler() {
        return new SimpleChannelInboundHandler<InkeProtocol>() {

            @Override
            public void channelRead0(ChannelHandlerContext ctx, InkeProtocol msg) {
                handleRead(msg);  // 处理当时读到的消息

                // Forwarding lets the read-timeout handler behind this one see the read and reset
                // its idle timer.
                ctx.fireChannelRead(msg); // 继续向后传递
            }

            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                // Each override calls super first, so the event travels on down the pipeline
                // before local observers are notified.
                super.channelActive(ctx);

                handleActive(ctx); // 处理连接成功的事件
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                super.channelInactive(ctx);

                handleInactive(); //处理连接关闭的事件
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                super.exceptionCaught(ctx, cause);

                handleException(cause); // 统一处理异常的方法
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
                super.userEventTriggered(ctx, evt);

                notifyUserEvent(evt);
            }
        };
    }

    /**
     * Netty runs inbound handlers from head to tail and outbound handlers from tail to head, so a
     * written packet meets the handlers added later first, and a read frame passes the decoder and
     * the decode handlers before the watch handler.
     */
    @CallSuper
    public final void initPipeline(ChannelPipeline pipeline) {

        // 写超时5秒
        pipeline.addLast("inke-write-timeout", new WriteTimeoutHandler(5, TimeUnit.SECONDS));
        pipeline.addLast("inke-Encoder", new FrameEncoder());
        addReliableAndEncryptHandlers(pipeline);

        // The strict flag comes from the config that the Builder's setStrict fed.
        pipeline.addLast("inke-Decoder", new FrameDecoder(config.isStrict()));
        addDecodeHandlers(pipeline);

        pipeline.addLast("inke-watch-conn-state", createWatchHandler()); // 观察socket
        // The read timeout is given config.getReadTimeoutSeconds() in seconds; ConnectClient sets that
        // value to 120, which means 120 seconds here.
        pipeline.addLast("inke-read-timeout", new ReadTimeoutHandler(config.getReadTimeoutSeconds(), TimeUnit.SECONDS));

    }

    /**
     * Replaces the strategy without cancelling the old one, so swap it only while nothing is
     * connecting.
     */
    public void setConnector(@NonNull ConnectStrategy connector) {
        this.connector = connector;
    }

    /**
     * The previous policy is not detached here; only the new one is attached to this connection.
     */
    public void setReconnectPolicy(@NonNull ContextAwareHandler reconnectPolicy) {
        this.reconnectPolicy = reconnectPolicy;

        reconnectPolicy.attach(this); // 重连策略和连接保持1对1
    }

    public void setSessionKey(ByteCipher sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void addObserver(ConnectionListener observer) {
        observers.add(observer);
    }

    public void removeObserver(ConnectionListener observer) {
        observers.remove(observer);
    }

    // start connecting with default policy
    public void connect(String reason) { // 连接

        if (isShutdown()) {
            AppLog.warn(TAG, "has shutdown, should not connect");
            return;
        }

        // Skips the call when a channel exists or an attempt is running, so repeated connect calls
        // never open a second socket.
        if (hasActiveChannel() || isConnecting()) {
            AppLog.warn(TAG, Connection.class.getSimpleName() + " channel Active or isConnecting, no need to build new connection");
            return;
        }

        AppLog.info(TAG, "connect, reason: " + reason);

        // 开始连接策略
        Bootstrap bootstrap = new Bootstrap();

        // A new Bootstrap is built for each attempt, but every attempt shares the one event loop
        // group.
        bootstrap.group(eventLoopGroup);

        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        // config.getConnectTimeout() is in milliseconds; ConnectClient builds it as the stored connect
        // timeout times 1000.
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectTimeout());
        bootstrap.channel(NioSocketChannel.class);

        // Runs for each new channel, so every attempt gets a fresh pipeline built with the current
        // session key.
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {

            @Override
            public void initChannel(SocketChannel ch) {

                ChannelPipeline pipeline = ch.pipeline();

                initPipeline(pipeline);
            }
        });

        connector.connect(bootstrap, this);

    }

    public final void reconnect(String reason) {
        // A shut down connection or a running attempt ignores the request; otherwise the current
        // attempt is cancelled before the policy gets the reason.
        if (isShutdown() || isConnecting()) {
            return;
        }

        AppLog.debug(TAG, "reconnect, reason: " + reason);

        connector.cancel();

        reconnectPolicy.sendMessage(reason); // 发送重连action
    }

    public void shutdown() { // 停止的action
        // Flag and cancel happen under the monitor; observers are notified outside it so their
        // callbacks do not hold the lock.
        synchronized (this) {
            shutdown = true;
            connector.cancel();
        }
        notifyShutdown();
    }

    @CallSuper
    public void notifyShutdown() {

        synchronized (this) {
            NetUtil.checkState(shutdown);
        }

        NetUtil.forEachItem(observers, ShutdownConsumer.INSTANCE);

        // The list is emptied after the shutdown notices, including the constructor's state
        // observer, so later notifications reach nobody.
        observers.clear();
    }

    // 连接到目标地址
    public static void notifyConnectedTo(ServerAddress address, long time, ConnectionListener observer) {
        // Called directly, not through runSafely, so an observer exception reaches the caller.
        observer.onConnectSuccess(address, time);
    }

    @CallSuper
    public void notifyConnectSuccess(ServerAddress address, long time) {

        // Only notifies observers; unlike notifyConnected it changes neither state nor activeAtom.
        NetUtil.forEachItem(observers, new ConnectedConsumer(address, time));
    }

    @CallSuper
    public void notifyConnected(ServerAddress address, long time) {
        // Set before the state change and before observers run, so observers reading getActiveAtom
        // see the new address.
        activeAtom = address;

        setState(2);

        NetUtil.forEachItem(observers, new ConnectSuccessConsumer(address, time));
    }

    public static void notifyConnectFailedTo(Throwable e, long time, ConnectionListener observer) {
        observer.onConnectFailed(e, time);
    }

    @CallSuper
    public void notifyConnectFailed(Throwable e, long time) {

        NetUtil.forEachItem(observers, new ErrorConsumer(e, time)); // 连接失败回调

        // Observers hear about the failure before the retry; reconnect does nothing if shut down
        // or already connecting.
        reconnect("connect failed");// 连接失败触发一次重连机制
    }

    public static void notifyConnectingTo(ServerAddress address, long time, ConnectionListener observer) {
        observer.onConnecting(address, time);
    }

    @CallSuper
    public void notifyConnectCanceled(ServerAddress address, long time) {
        // Loops directly instead of using NetUtil.forEachItem and calls onConnecting on each
        // observer, so an exception stops the loop.
        for (ConnectionListener observer : observers) {
            notifyConnectingTo(address, time, observer);
        }
    }

    @CallSuper
    public void notifyConnecting() {
        setState(1);

        NetUtil.forEachItem(observers, ConnectingConsumer.INSTANCE);
    }

    // 通知物理连接关闭了
    public void notifyChannelInactive(ConnectionListener observer) {
        // Exceptions from the observer are logged and routed to handleException instead of
        // escaping.
        runSafely(observer::onChannelInActive);
    }

    @CallSuper
    public void handleInactive() {
        if (isShutdown()) {
            return;
        }

        synchronized (this) {
            // Cleared on disconnect, so isSameGroup accepts any gid until a new group id is set.
            setGroupId("");
        }

        NetUtil.forEachItem(observers, new StopConsumer(this));
    }

    // 通知用户事件
    public void notifyUserEventTo(Object evt, ConnectionListener observer) {
        runSafely(() -> observer.onUserEvent(evt));
    }

    @CallSuper
    public void notifyUserEvent(Object evt) {
        if (isShutdown()) {
            return;
        }

        NetUtil.forEachItem(observers, new ObjectConsumer(this, evt));
    }

    // 处理用户的事件
    public void handleUserEvent(Object evt) {
        notifyUserEvent(evt);
    }

    public void notifyReadTo(InkeProtocol msg, ConnectionListener observer) {
        runSafely(() -> observer.onPacketReceived(msg));
    }

    @CallSuper
    public void handleRead(InkeProtocol msg) {
        if (isShutdown()) {//shutdown的时候，不再处理任何网络消息
            return;
        }

        // Observers get the packet through a consumer; the watch handler forwards it down the
        // pipeline afterwards.
        NetUtil.forEachItem(observers, new PacketConsumer(this, msg));
    }

    public static void handleExceptionTo(Throwable cause, ConnectionListener observer) {
        observer.onExceptionCaught(cause);
    }

    @CallSuper
    public void handleException(Throwable cause) {
        if (isShutdown()) {
            return;
        }

        NetUtil.forEachItem(observers, new ExceptionConsumer(cause));
    }

    public void notifyChannelActive(ConnectionListener observer) {
        runSafely(observer::onLoginStart); // 上报开始登录
    }


    // 物理连接真正的建立起来了，准备登陆
    @CallSuper
    public void handleActive(ChannelHandlerContext ctx) {
        if (isShutdown()) {
            return;
        }

        NetUtil.forEachItem(observers, new SessionConsumer(this));
    }


    public void notifyLoginSuccessTo(long loginSuccessTime, ConnectionListener observer) {
        runSafely(() -> observer.onLoginSuccess(loginSuccessTime));
    }

    public void notifyLoginSuccess(long loginSuccessTime) {
        if (isShutdown()) {
            return;
        }

        NetUtil.forEachItem(observers, new TimedConsumer(this, loginSuccessTime));
    }

    public void notifyLoginStart() {
        if (isShutdown()) {
            return;
        }

        NetUtil.forEachItem(observers, new CleanupConsumer(this));
    }


    public void notifyLogoutSuccess(ConnectionListener observer) {
        runSafely(observer::onLogoutSuccess);
    }

    // 需要捕获运行的异常
    private void runSafely(Runnable command) {

        // Catches only Exception; the error is logged and then sent to observers through
        // handleException, which does nothing after shutdown.
        try {
            command.run();
        } catch (Exception e) {

            AppLog.error(TAG, "exception caught", e);

            handleException(e);
        }
    }


    // 添加接收后的处理器
    public void addDecodeHandlers(ChannelPipeline pipeline) {

        //decode body from raw to data
        pipeline.addLast("inke-decode-body", new BodyDecodeHandler(this));

        //解密
        pipeline.addLast("inke-decrypt", new DecryptHandler(this, new DecodeFunction(sessionKey)));

        // 去重
        pipeline.addLast("unique-msg", new UniqueInboundHandler(getUniqueMsgCache()));
    }


    // 添加用户发送前的处理器
    public void addReliableAndEncryptHandlers(ChannelPipeline pipeline) {

        // Shares the same window as the inbound UniqueInboundHandler, so ids recorded on one side
        // are visible to the other.
        pipeline.addLast("reliable-support", new UniqueOutboundHandler(getUniqueMsgCache()));

        // 加密
        pipeline.addLast("inke-encrypt", new EncryptHandler(this, new EncodeFunction(sessionKey)));
    }


    @Nullable public Future<Void> sendPacket(@NonNull InkeProtocol protocol, @NonNull ResultCallback callback) {

        // The channel comes from the strategy; a null channel fails at once with 1004 and returns
        // null.
        Channel channel = connector.getChannel();

        if (channel == null) {

            callback.onFail(1004, new InkeConnException("connect is not alive - activeChannel is null"), null);

            return null;
        }

        // A channel Netty marks unwritable because its outbound buffer is full also fails with
        // 1004 instead of queuing the packet.
        if (!channel.isWritable()) {

            callback.onFail(1004, new InkeConnException("connection is not isWritable"), null);

            return null;
        }

        try {
            // The listener goes on before the write, so it runs before a reply can be read.
            return channel.writeAndFlush(protocol, channel.newPromise().addListener(future -> {

                // A cancelled write reports nothing, so the callback may never run.
                if (future.isCancelled()) {
                    return;
                }

                if (future.isSuccess()) {

                    // Success means the write to the socket completed; no server reply is passed,
                    // only null.
                    callback.onSuccess(null);
                } else {

                    callback.onFail(-1, future.cause(), null);
                }
            }));
        } catch (Exception e) {
            // An exception thrown by writeAndFlush itself is reported with code -1, and the method
            // returns null.
            AppLog.error(TAG, "send fail exception:", e);
            callback.onFail(-1, e, null);
        }

        return null;
    }

    public RecentIdWindow getUniqueMsgCache() {
        return uniqueMsgCache;
    }

    public List<ConnectionListener> getObservers() {
        return observers;
    }

    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Example: gid "a" against a stored "b" gives false; a missing gid reads as empty through
     * optString, and an empty value on either side gives true.
     */
    public boolean isSameGroup(JSONObject object) {
        String groupId = object.optString("gid");
        String connGroupId = getGroupId();
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(connGroupId)) {
            return true;
        }

        return TextUtils.equals(groupId, connGroupId);
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Asks the config on every call, so the answer can differ from getActiveAtom, which holds the
     * last connected address.
     */
    public ServerAddress getConfigAtom() {
        return config.getIp();
    }

    @Nullable
    public ServerAddress getActiveAtom() {
        return activeAtom;
    }

    /**
     * True whenever the strategy holds a channel; it does not check whether that channel is still
     * open.
     */
    public boolean hasActiveChannel() {
        return connector.getChannel() != null;
    }

    public boolean isConnecting() {
        return connector.isConnecting();
    }

    /**
     * Synchronized to match the locked write in shutdown.
     */
    public synchronized boolean isShutdown() {
        return shutdown;
    }

    public UInt16 getSequenceNo() {
        return sequenceNo;
    }
}
