/*
 * Mutable settings for the long connection, set through public fields and read through getters.
 * Timeouts are in milliseconds, except readTimeoutSeconds, which is in seconds. The sign,
 * raw-info, IP and RSA getters fail through NetUtil.checkStateWithMessage when their supplier or
 * provider is unset, rather than returning null. The @IntRange and @NonNull annotations are lint
 * hints only and are not enforced at runtime.
 */
package app.config;

import connection.ConnectionFactory;

import keys.RsaKeyProvider;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import function.Collector;
import function.Function;

import org.json.JSONObject;

import com.wellara.luban.comm.conn.core.uint.UInt32;

import app.connection.ConnectionListener;
import app.util.Logger;
import app.util.NetUtil;
import app.validate.CryptoKey;
import address.ServerAddress;

public class AppConfig {

    /**
     * 5000 ms, the default for the connect, handshake, login and subscribe timeouts.
     */
    public static final int DEFAULT_TIMEOUT = 5 * 1000;
    /**
     * Seconds, unlike the millisecond timeouts above, so 200 means 200 s.
     */
    public static final int DEFAULT_READ_TIMEOUT_SECONDS = 200;
    public static final int DEFAULT_HEARTBEAT_INTERVAL = 10;

    /**
     * Created for every AppConfig, even when customExecutor is set later.
     */
    public final ScheduledExecutorService defaultExecutor = Executors.newSingleThreadScheduledExecutor();

    public RsaKeyProvider rsaManager;
    public Function<CryptoKey, String> signFunction;
    @NonNull
    public Logger logger;
    /**
     * Passed to FrameDecoder by HttpBackupTask.
     */
    public boolean strict = false;
    public ScheduledExecutorService customExecutor;

    @IntRange(from = 1L)
    public int heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;

    @IntRange(from = 1000L)
    public int connectTimeout = DEFAULT_TIMEOUT;

    @IntRange(from = 1000L)
    public int handshakeTimeout = DEFAULT_TIMEOUT;

    @IntRange(from = 1000L)
    public int loginTimeout = DEFAULT_TIMEOUT;

    @IntRange(from = 1000L)
    public int subscribeTimeout = DEFAULT_TIMEOUT;

    @IntRange(from = 1L)
    public int readTimeoutSeconds = DEFAULT_READ_TIMEOUT_SECONDS;

    public Collector<JSONObject> rawInfoSupplier;
    public Collector<ServerAddress> ipSupplier;
    @NonNull
    public UInt32 session;
    /**
     * Null unless set, so getObservers may return null.
     */
    public List<ConnectionListener> observers = null;
    @NonNull
    public ConnectionFactory connectionFactory;


    /**
     * Returns the custom executor if one is set, otherwise the built-in single-thread executor.
     */
    @NonNull
    public ScheduledExecutorService getExecutor() {
        // Setting customExecutor to null falls back to defaultExecutor.
        return customExecutor != null ? customExecutor : defaultExecutor;
    }

    public String sign(CryptoKey key) {
        NetUtil.checkStateWithMessage(signFunction != null, "没有配置身份校验sign");
        // Evaluated on each call, so a key change yields a new signature.
        return signFunction.apply(key);
    }

    public boolean isStrict() {
        return strict;
    }

    public UInt32 getSession() {
        return session;
    }

    public JSONObject getRawInfo() {
        NetUtil.checkStateWithMessage(rawInfoSupplier != null, "没有配置原子信息");
        // The supplier is queried on each call, with no caching here.
        return rawInfoSupplier.get();
    }

    @NonNull
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public List<ConnectionListener> getObservers() {
        return observers;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeoutSeconds() {
        return readTimeoutSeconds;
    }

    public int getHandshakeTimeout() {
        return handshakeTimeout;
    }

    public Logger getLogger() {
        return logger;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public ServerAddress getIp() {
        NetUtil.checkStateWithMessage(ipSupplier != null, "没有配置ip");
        // Each call asks ipSupplier again, so successive calls may return different addresses.
        return ipSupplier.get();
    }

    @NonNull
    public RsaKeyProvider getRsaManager() {
        NetUtil.checkStateWithMessage(rsaManager != null, "rsaManager == null");
        return rsaManager;
    }

    public int getSubscribeTimeout() {
        return subscribeTimeout;
    }
}
