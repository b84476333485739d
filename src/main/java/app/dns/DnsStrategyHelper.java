/*
 * Switches between a default strategy and an optimized one. The optimized strategy registers a
 * global OkHttp event-listener factory that drops cached optimized IPs which cause connect
 * failures. setStrategy detaches the previous strategy's factory and attaches the new one, and
 * only STRATEGY_OPTIMIZED registers anything. Each created listener remembers the address of the
 * last connection acquired or connect attempt that failed. On a timeout or connect exception, if
 * that address is the IP DnsOptimizer has cached for the request host, it removes the IP and marks
 * pooled connections to it so they take no new streams.
 */
package app.dns;

import android.util.Log;

import app.network.quality.NetworkQualityEventListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.Deque;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import metrics.MetricsListener;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.internal.connection.RealConnection;

public class DnsStrategyHelper {

    public static final String TAG = "DnsStrategyHelper";
    /**
     * The factory registered while the optimized strategy is active, and null otherwise; the same
     * instance must be passed back for removal.
     */
    public MetricsListener.MetricsListenerFactory eventListener;
    /**
     * Starts at 0, which matches neither constant, so the first valid setStrategy detaches
     * nothing. Volatile because listener callbacks on network threads read it.
     */
    public volatile int strategy;

    public static final int STRATEGY_DEFAULT = 1;
    public static final int STRATEGY_OPTIMIZED = 2;

    public static final DnsStrategyHelper INSTANCE = new DnsStrategyHelper();

    public static DnsStrategyHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 设置 ip解析策略
     */
    public void setStrategy(int strategy) {
        if (!isValidStrategy(strategy)) {
            Log.e(TAG, "no such strategy, your strategy: " + strategy);
            return;
        }

        // Setting the same value again is a no-op, so the same strategy never registers a second
        // factory.
        if (this.strategy == strategy) {
            return;
        }
        // Detach runs before the assignment because it must see the old strategy.
        detachListener(this.strategy);
        this.strategy = strategy;
        attachListener(this.strategy);
    }

    /**
     * 判断 ip解析策略是否合法
     */
    private boolean isValidStrategy(int strategy) {
        return strategy == STRATEGY_DEFAULT || strategy == STRATEGY_OPTIMIZED;
    }

    private void detachListener(int oldStrategy) {
        switch (oldStrategy) {
            case STRATEGY_OPTIMIZED:
                NetworkQualityEventListener.removeGlobalListenerFactory(eventListener);
                eventListener = null;
                break;
        }
    }

    private void attachListener(int newStrategy) {
        switch (newStrategy) {
            case STRATEGY_OPTIMIZED:
                // A new factory is built on each attach and kept in eventListener so that detach
                // can remove exactly this instance.
                eventListener = new MetricsListener.MetricsListenerFactory() {
                    @Override
                    public MetricsListener create(Call call) {
                        return new MetricsListener() {
                            // One value per call, overwritten by each connectionAcquired or
                            // connectFailed, so callFailed sees the most recent attempt.
                            public String lastIp;

                            @Override
                            public void connectionAcquired(Call call, Connection connection) {
                                // Re-checked at event time because calls created under the
                                // optimized strategy can still report events after a switch or
                                // disable.
                                if (DnsConfigHelper.getInstance().isEnabled() && strategy == STRATEGY_OPTIMIZED) {
                                    this.lastIp = extractIp(connection);
                                }
                            }

                            @Override
                            public void callFailed(Call call, IOException ioe) {
                                if (!DnsConfigHelper.getInstance().isEnabled() || strategy != STRATEGY_OPTIMIZED) {
                                    return;
                                }

                                // Other IOExceptions leave the cache untouched.
                                if (ioe instanceof SocketTimeoutException || ioe instanceof ConnectException) {
                                    String host = extractHost(call);
                                    // A null lastIp or host fails this check, so nothing is
                                    // removed or evicted when no address was recorded.
                                    if (DnsOptimizer.getInstance().isOptimizedIp(host, lastIp)) {
                                        DnsOptimizer.getInstance().removeIp(host, lastIp);
                                        evictConnections(lastIp);
                                    }
                                }
                            }

                            /**
                             * 提取域名
                             * @param call
                             */
                            @Nullable
                            private String extractHost(Call call) {
                                return call == null || call.request() == null || call.request().url() == null ? null : call.request().url().host();
                            }

                            /**
                             * 释放指定ip的所有连接
                             */
                            private void evictConnections(String ip) {
                                // Uses the client passed to DnsConfigHelper.init and does nothing
                                // before init.
                                OkHttpClient httpClient = DnsConfigHelper.getInstance().getHttpClient();
                                if (httpClient == null) return;
                                // get connection pool
                                ConnectionPool connectionPool = httpClient.connectionPool();
                                if (connectionPool == null) return;
                                // Reads the pool's private "connections" deque and each
                                // connection's "noNewStreams" flag by reflection, which depends on
                                // the field names in the OkHttp version in use. Any failure falls
                                // back to evictAll, which closes the pool's idle connections.
                                try {
                                    Field connectionsField = connectionPool.getClass().getDeclaredField("connections");
                                    connectionsField.setAccessible(true);
                                    Deque<RealConnection> connections = (Deque<RealConnection>) connectionsField.get(connectionPool);
                                    // Marking noNewStreams lets streams already running finish
                                    // while new calls open fresh connections.
                                    for (RealConnection connection : connections) {
                                        if (connection == null) continue;
                                        String currentConnIp = extractIp(connection);
                                        if (currentConnIp != null && currentConnIp.equals(ip)) {
                                            // Mark the connection so that it takes no new streams
                                            Field noNewStreamField = connection.getClass().getDeclaredField("noNewStreams");
                                            noNewStreamField.setAccessible(true);
                                            noNewStreamField.set(connection, true);
                                        }
                                    }
                                } catch (Throwable e) {
                                    // If there is an exception, just quit all the connections
                                    connectionPool.evictAll();
                                    e.printStackTrace();
                                }
                            }

                            @Nullable
                            private String extractIp(Connection connection) {
                                // A connection without a route yields null, which never matches
                                // the target IP.
                                return connection.route() == null ? null : extractIp(connection.route().socketAddress());
                            }

                            @Nullable
                            private String extractIp(InetSocketAddress address) {
                                // Yields the literal address text, compared by string equality
                                // with the cached IP.
                                return address == null || address.getAddress() == null ? null : address.getAddress().getHostAddress();
                            }

                            @Override
                            public void connectFailed(Call call, InetSocketAddress inetSocketAddress, @Nullable Proxy proxy, @Nullable Protocol protocol, @Nullable IOException ioe) {
                                if (DnsConfigHelper.getInstance().isEnabled() && strategy == STRATEGY_OPTIMIZED) {
                                    this.lastIp = extractIp(inetSocketAddress);
                                }
                            }
                        };
                    }
                };
                NetworkQualityEventListener.addGlobalListenerFactory(eventListener);
                break;
        }
    }

}
