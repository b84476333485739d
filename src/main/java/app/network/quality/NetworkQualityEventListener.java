/*
 * Times each phase of an OkHttp call, fills a NetworkLogModel from the listener callbacks, feeds a
 * quality sample to IkSolmeVanEvaluator and passes the finished log to NetworkLogRecorder. FACTORY
 * builds one instance per call, with a fresh call id and the per-call MetricsListeners made by the
 * global factories. Every callback stamps a System.nanoTime field, many derive millisecond figures
 * from earlier stamps, and each then forwards the event to those listeners in order. The math
 * relies on OkHttp's event order: DNS and connect come before request headers, and responseBodyEnd
 * comes before callEnd, so callEnd and callFailed can read every earlier stamp. Any phase that
 * never ran leaves its stamps at 0. The static checker and factory list are shared by all calls.
 */
package app.network.quality;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quavatro.iknetevaluator.IkSolmeVanEvaluator;
import com.quavatro.ingkee.network.quality.track.NetworkLogModel;
import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import netmodel.NetQuality;
import netmodel.NetQualitySample;

import filter.DnsOptimizeChecker;

import metrics.MetricsListener;

import okhttp3.Handshake;
import okhttp3.Protocol;

import recorder.NetworkLogRecorder;

import util.ExidBuilder;
import util.SystemProxyDetector;

/**
 * 用来评估网络质量的 listener
 */
public class NetworkQualityEventListener extends EventListener {

    public final static String TAG = "NetworkQuality";

    // errorCode
    public static final int CANCELED_ERROR = 1001;
    /**
     * recordExceptionCode writes these codes into networkLog.respCode when a call or connect
     * fails. They all lie above 599, outside the HTTP status range, and only TIMEOUT_ERROR and
     * UNKNOWN_HOST_ERROR lead to a quality sample in callFailed.
     */
    public static final int SOCKET_ERROR = 1002;
    public static final int TIMEOUT_ERROR = 1003;
    public static final int UNKNOWN_HOST_ERROR = 1004;
    public static final int PROTOCOL_ERROR = 1005;
    public static final int PORT_UNREACHABLE_ERROR = 1006;
    public static final int NO_ROUTE_ERROR = 1007;
    public static final int MALFORMED_URL_ERROR = 1008;
    public static final int RETRY_ERROR = 1009;
    public static final int CONNECT_ERROR = 1010;
    public static final int BIND_ERROR = 1011;
    public static final int INVALID_RESPONSE_ERROR = 1012;
    public static final int PERMISSION_DENIED_ERROR = 1013;

    /**
     * Turns a nanoTime difference into milliseconds, e.g. 2_500_000 ns / 1e6 = 2.5 ms; being a
     * double keeps the fraction instead of truncating.
     */
    public static final double NANOS_PER_MILLI = 1e6;
    /**
     * Three decimals; formatSeconds applies it to millisecond values.
     */
    public static final String FORMAT_SECONDS = "%.3f";

    /**
     * Shared by every call; when it is null, connectionAcquired writes dnsOptimize "-1" without
     * checking anything.
     */
    public static DnsOptimizeChecker dnsOptimizeChecker;

    /**
     * Copy-on-write, so FACTORY.create iterates a snapshot and an add or remove from another
     * thread never throws ConcurrentModificationException; a change affects only calls created
     * afterwards.
     */
    public static CopyOnWriteArrayList<MetricsListener.MetricsListenerFactory> globalListenerFactories = new CopyOnWriteArrayList<>();

    public static CopyOnWriteArrayList<MetricsListener.MetricsListenerFactory> getGlobalListenerFactories() {
        return globalListenerFactories;
    }

    public static void addGlobalListenerFactory(@NonNull MetricsListener.MetricsListenerFactory factory) {
        globalListenerFactories.add(factory);
    }

    public static void removeGlobalListenerFactory(@NonNull MetricsListener.MetricsListenerFactory factory) {
        globalListenerFactories.remove(factory);
    }

    /**
     * create runs once per Call, before any callback of that call, so each listener instance and
     * its networkLog belong to exactly one call.
     */
    public static final EventListener.Factory FACTORY
            = new EventListener.Factory() {

        // Starts at 1 and is shared by all calls made through this factory; getAndIncrement gives
        // each call a distinct id, e.g. the first call gets 1 and the second 2.
        private final AtomicLong callIdCounter = new AtomicLong(1);

        @Override
        public EventListener create(@NonNull Call call) {

            // Called on every create, so the recorder is prepared before record can be reached
            // from this call's callEnd or callFailed.
            NetworkLogRecorder.getInstance().prepare();

            // 构造 EventListener
            final long callId = callIdCounter.getAndIncrement();

            // 全局的 listener
            ArrayList<MetricsListener> listeners = new ArrayList<>();
            // Asks each global factory for a listener bound to this call. Null factories and null
            // results are skipped, so the list built here holds no nulls.
            for (MetricsListener.MetricsListenerFactory factory : getGlobalListenerFactories()) {
                MetricsListener listener = null;
                if (null != factory) {
                    listener = factory.create(call);
                }

                if (null != listener) {
                    listeners.add(listener);
                }
            }

            // The System.nanoTime taken here becomes callCreatedNanos, a stamp earlier than
            // callStart.
            return new NetworkQualityEventListener(callId, call.request().url(), System.nanoTime(), listeners);
        }
    };

    /**
     * Per-call record, filled field by field by the callbacks and handed to NetworkLogRecorder in
     * callEnd or callFailed; numbers go in as strings through String.valueOf or formatSeconds.
     */
    public NetworkLogModel networkLog;

    public static void setDnsOptimizeChecker(@Nullable DnsOptimizeChecker checker) {
        dnsOptimizeChecker = checker;
    }

    /**
     * Monotonic System.nanoTime stamps: only differences between them mean anything, and a stamp
     * whose event never fired stays at the default 0.
     */
    public long callStartNanos;
    public long callEndNanos;
    public long callFailedNanos;
    public long callCreatedNanos;

    /**
     * Only connectStart sets this, so false means the call ran on a pooled connection; it selects
     * the cost formula in callEnd and callFailed and whether requestHeadersStart computes block.
     */
    public boolean connectStarted = false;

    //dns
    public long dnsStartNanos;
    public long dnsEndNanos;

    //connect
    public long connectStartNanos;
    public long secureConnectStartNanos;
    public long secureConnectEndNanos;
    public long connectEndNanos;
    public long connectFailedNanos;
    public long connectionAcquiredNanos;
    public long connectionReleasedNanos;

    //request
    public long requestHeadersStartNanos;
    public long requestHeadersEndNanos;
    public long requestBodyStartNanos;
    public long requestBodyEndNanos;

    //response
    public long responseHeadersStartNanos;
    public long responseHeadersEndNanos;
    public long responseBodyStartNanos;
    public long responseBodyEndNanos;

    public final long callId;

    /**
     * Parsed once from the request URL; host, path, scheme, the xid query parameter and the exid
     * path all come from it.
     */
    public Uri requestUrl;

    /**
     * Each callback forwards to these listeners only after its own bookkeeping.
     */
    public ArrayList<MetricsListener> eventListeners;

    /**
     * Runs inside FACTORY.create, before callStart, so fetchStart records the creation time.
     */
    public NetworkQualityEventListener(long callId, HttpUrl url, long callCreatedNanos,
            ArrayList<MetricsListener> listeners) {
        this.callId = callId;

        this.callCreatedNanos = callCreatedNanos;

        networkLog = new NetworkLogModel();

        requestUrl = Uri.parse(url.toString());

        this.eventListeners = listeners;

        fillRequestInfo();
    }

    /**
     * fetchStart uses wall-clock milliseconds, unlike the nanoTime stamps, so it is an absolute
     * time rather than an interval.
     */
    private void fillRequestInfo() {
        networkLog.fetchStart = String.valueOf(System.currentTimeMillis());
        networkLog.reqHost = requestUrl.getHost();
        networkLog.reqPath = requestUrl.getPath();
        networkLog.reqScheme = requestUrl.getScheme();
    }

    /**
     * Every callback passes its own name, but only callEnd and callFailed reach Log.i, and only
     * when the tracker config exists and is debuggable; the whole networkLog is printed then, once
     * per outcome.
     */
    private void logEvent(String msg) {

        // 仅在 callEnd / callFailed 时输出
        if (msg.equalsIgnoreCase("callEnd") || msg.equalsIgnoreCase("callFailed")) {
            TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
            if (trackerConfig != null && trackerConfig.isDebuggable()) {
                Log.i(TAG, "Network info: " + networkLog.toString());
            }
        }
    }

    @Override
    public void callStart(@NonNull Call call) {
        super.callStart(call);

        // Base for total and for task, the first interval measured from the start of the call.
        callStartNanos = System.nanoTime();

        networkLog.reqMethod = call.request().method();

        logEvent("callStart");

        // A null entry ends the loop, so any listeners after it get no event; every callback below
        // dispatches the same way.
        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.callStart(call);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void callEnd(@NonNull Call call) {
        super.callEnd(call);

        callEndNanos = System.nanoTime();

        //计算 业务耗时 ：根据是否建立了连接
        if (connectStarted) {

            //存在 dns 计算公式 （当前结束时间-开始DNS的时刻）
            if (!TextUtils.isEmpty(networkLog.dns)) {
                // A non-empty dns means a lookup ran, so cost spans DNS, connect, request and
                // response. For example, dnsStart at 1_000_000_000 ns and callEnd at 1_250_000_000
                // ns give "250.0".
                networkLog.cost = String.valueOf((callEndNanos - dnsStartNanos) / NANOS_PER_MILLI);
            } else {
                // A new connection without a DNS lookup measures from connectStartNanos; the
                // reused-connection branch below measures from requestHeadersStartNanos instead.
                networkLog.cost = String.valueOf(
                        (callEndNanos - connectStartNanos) / NANOS_PER_MILLI);
            }
        } else {
            //计算公式（结束时刻 - 请求头开始时刻 ）
            networkLog.cost = String.valueOf(
                    (callEndNanos - requestHeadersStartNanos) / NANOS_PER_MILLI);
        }

        //更新 单次请求耗时
        networkLog.ucost = networkLog.cost;

        //总耗时：callStart 到当前
        networkLog.total = String.valueOf((callEndNanos - callStartNanos) / NANOS_PER_MILLI);

        // respCode is the HTTP status from responseHeadersEnd. If it is null or not numeric,
        // parseInt throws and the catch skips the sample; a non-numeric size in receivedKB is
        // skipped the same way.
        try {
            int errorCode = Integer.parseInt(networkLog.respCode);

            //4xx 响应不参与网络评分更新
            if (errorCode < 400 || 500 <= errorCode) {
                // fetchTime spans sending the request headers to receiving the response headers,
                // e.g. 40 ms and 160 ms after callStart give 120.0.
                double fetchTime = (double) (responseHeadersEndNanos - requestHeadersStartNanos)
                        / NANOS_PER_MILLI;

                //等待耗时（请求头开始 - callStart - dns 耗时 - 连接耗时）
                double waitTime = (double) (requestHeadersStartNanos
                        - callStartNanos
                        - (dnsEndNanos - dnsStartNanos)
                        - (connectEndNanos - connectStartNanos))
                        / NANOS_PER_MILLI;

                //接收大小（KB）
                double receiveSize = receivedKB(0);

                // waitTime example: headers start 300 ms after callStart, DNS took 50 ms and
                // connect 100 ms, so 300 − 50 − 100 = 150 ms. A phase that never ran subtracts 0,
                // because both of its stamps are 0.
                NetQualitySample sample = new NetQualitySample(fetchTime, receiveSize, waitTime);
                // Carries the HTTP status, so the evaluator gets 2xx, 3xx and 5xx samples; 4xx
                // responses never reach this point.
                sample.code = errorCode;

                // Updates the shared IkSolmeVanEvaluator singleton, so samples from all calls feed
                // the scores read just below.
                IkSolmeVanEvaluator.getInstance().updateRttReport(sample);
            }
        } catch (Exception e) {
        }

        //重新获取网络评分
        NetQuality ikQuality = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        // Read after the update, so this call's log carries scores that include its own sample; it
        // runs even when no sample was added.
        networkLog.netStatus = ikQuality.getStatus();
        networkLog.delayScore = String.valueOf(ikQuality.rttScore);
        networkLog.stabilityScore = String.valueOf(ikQuality.lossScore);

        networkLog.waitScore = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());

        logEvent("callEnd");

        // Calls whose path is exactly /log/upload are kept out of the recorder; every other call
        // is recorded here or in callFailed.
        if (!TextUtils.equals(networkLog.reqPath, "/log/upload")) {
            NetworkLogRecorder.getInstance().record(networkLog);
        }

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.callEnd(call);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void callFailed(@NonNull Call call, @NonNull IOException ioe) {
        // recordExceptionCode (below) overwrites respCode when the exception's type or message
        // matches. Otherwise respCode keeps what an earlier connectFailed or responseHeadersEnd
        // set.
        super.callFailed(call, ioe);

        //构造错误码
        recordExceptionCode(ioe);

        callFailedNanos = System.nanoTime();

        //计算业务耗时，跟 callEnd 一样
        if (connectStarted) {
            // Same three-way cost rule as callEnd, measured up to callFailedNanos.
            if (!TextUtils.isEmpty(networkLog.dns)) {
                networkLog.cost = String.valueOf(
                        (callFailedNanos - dnsStartNanos) / NANOS_PER_MILLI);
            } else {
                networkLog.cost = String.valueOf(
                        (callFailedNanos - connectStartNanos) / NANOS_PER_MILLI);
            }
        } else {
            networkLog.cost = String.valueOf(
                    (callFailedNanos - requestHeadersStartNanos) / NANOS_PER_MILLI);
        }

        networkLog.ucost = networkLog.cost;

        networkLog.total = String.valueOf((callFailedNanos - callStartNanos) / NANOS_PER_MILLI);

        //超时或域名解析失败时更新网络评分
        try {
            // Only timeout and unknown-host failures feed the score. Other codes, including a
            // respCode that still holds an HTTP status such as 200, leave the evaluator untouched.
            int errorCode = Integer.parseInt(networkLog.respCode);
            if (errorCode == TIMEOUT_ERROR
                    || errorCode == UNKNOWN_HOST_ERROR) {
                // Used whatever the real elapsed time was, so a 2 s timeout and a 30 s timeout
                // weigh the same.
                double fetchTime = 10000.0;     //失败则设置为 10s

                //等待耗时（请求头开始 - callStart - dns 耗时 - 连接耗时）
                double waitTime = (double) (requestHeadersStartNanos
                        - callStartNanos
                        - (dnsEndNanos - dnsStartNanos)
                        - (connectEndNanos - connectStartNanos))
                        / NANOS_PER_MILLI;

                //接收大小（KB）：失败时没有收到数据，按最小档 1KB 计
                double receiveSize = receivedKB(1);

                NetQualitySample sample = new NetQualitySample(fetchTime, receiveSize, waitTime);
                sample.code = errorCode;

                IkSolmeVanEvaluator.getInstance().updateRttReport(sample);
            }
        } catch (Exception e) {
        }

        // Scores are re-read on every failure, whether or not a sample was added.
        NetQuality ikQuality = IkSolmeVanEvaluator.getInstance().getSolmeVan();
        networkLog.netStatus = ikQuality.getStatus();
        networkLog.delayScore = String.valueOf(ikQuality.rttScore);
        networkLog.stabilityScore = String.valueOf(ikQuality.lossScore);
        networkLog.waitScore = String.valueOf(IkSolmeVanEvaluator.getInstance().getLocalCongestionScore());

        logEvent("callFailed");

        if (!TextUtils.equals(networkLog.reqPath, "/log/upload")) {
            NetworkLogRecorder.getInstance().record(networkLog);
        }

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.callFailed(call, ioe);
                } else {
                    break;
                }
            }
        }
    }

    //接收大小（KB）：Content-Length，没有时取实际收到的字节数，都没有时取 fallbackKB
    private double receivedKB(double fallbackKB) {
        // Example: respSize null and totalBytesReceived "3072" give 3072 / 1024.0 = 3.0 KB. A
        // non-numeric size makes parseLong throw to the caller's catch.
        String size = TextUtils.isEmpty(networkLog.respSize) ? networkLog.totalBytesReceived : networkLog.respSize;
        return TextUtils.isEmpty(size) ? fallbackKB : Long.parseLong(size) / 1024.0;
    }

    /**
     * Output is milliseconds with three decimals, e.g. 1_234_567 ns gives "1.235". The fixed
     * locale keeps the format independent of the device locale, and any formatting exception
     * yields "0".
     */
    private String formatSeconds(long timeDelta) {
        try {
            return String.format(Locale.CHINA, FORMAT_SECONDS, (double) timeDelta / NANOS_PER_MILLI);
        } catch (Exception e) {
            return "0";
        }
    }

    @Override
    public void dnsStart(@NonNull Call call, @NonNull String domainName) {
        super.dnsStart(call, domainName);
        // task is overwritten here unconditionally, while connectStart and requestHeadersStart
        // fill it only when empty, so the DNS start time wins whenever a lookup happens.
        dnsStartNanos = System.nanoTime();

        //计算公式：dns 开始 — 开始请求时刻
        networkLog.task = formatSeconds(dnsStartNanos - callStartNanos);

        logEvent("dnsStart");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.dnsStart(call, domainName);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void dnsEnd(@NonNull Call call, @NonNull String domainName,
            @Nullable List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        // Once dns is non-empty, callEnd and callFailed measure cost from dnsStartNanos.
        dnsEndNanos = System.nanoTime();

        //计算公式：结束 dns 时刻- 开始 dns 时刻
        networkLog.dns = formatSeconds(dnsEndNanos - dnsStartNanos);

        logEvent("dnsEnd");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.dnsEnd(call, domainName, inetAddressList);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void secureConnectStart(@NonNull Call call) {
        super.secureConnectStart(call);
        secureConnectStartNanos = System.nanoTime();

        logEvent("secureConnectStart");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.secureConnectStart(call);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void secureConnectEnd(@NonNull Call call, @Nullable Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        secureConnectEndNanos = System.nanoTime();

        //计算公式：secure 结束时刻 - 开始时刻
        networkLog.secureConnect = formatSeconds(secureConnectEndNanos - secureConnectStartNanos);

        logEvent("secureConnectEnd");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.secureConnectEnd(call, handshake);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void connectStart(@NonNull Call call, @NonNull InetSocketAddress address,
            @NonNull Proxy proxy) {
        super.connectStart(call, address, proxy);
        // A retry on another route calls connectStart again and moves connectStartNanos forward,
        // so connect and cost reflect the last attempt.
        connectStartNanos = System.nanoTime();

        //设置 task
        if (TextUtils.isEmpty(networkLog.task)) {
            networkLog.task = formatSeconds(connectStartNanos - callStartNanos);
        }
        // Marks a fresh connection: the cost formulas and block switch to their connected forms,
        // and conReused "0" records that no pooled connection served this call.
        connectStarted = true;
        networkLog.conReused = "0";

        logEvent("connectStart");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.connectStart(call, address, proxy);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void connectEnd(@NonNull Call call, @NonNull InetSocketAddress address,
            @NonNull Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, address, proxy, protocol);
        // connectEndNanos closes the connect interval, which is subtracted in waitTime and starts
        // block.
        connectEndNanos = System.nanoTime();

        //计算公式：结束时刻  - 开始时刻
        networkLog.connect = formatSeconds(connectEndNanos - connectStartNanos);

        logEvent("connectEnd");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.connectEnd(call, address, proxy, protocol);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void connectFailed(@NonNull Call call, @NonNull InetSocketAddress address,
            @Nullable Proxy proxy, @Nullable Protocol protocol, @NonNull IOException ioe) {
        // The failure is mapped into respCode here so callFailed can score it if the call fails;
        // if a later route succeeds, responseHeadersEnd replaces respCode with the HTTP status.
        super.connectFailed(call, address, proxy, protocol, ioe);

        //构建错误码
        recordExceptionCode(ioe);

        connectFailedNanos = System.nanoTime();

        // On failure, connect spans from the attempt's start to the failure.
        networkLog.connect = formatSeconds(connectFailedNanos - connectStartNanos);

        logEvent("connectFailed");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.connectFailed(call, address, proxy, protocol, ioe);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void connectionAcquired(@NonNull Call call, @NonNull Connection connection) {
        super.connectionAcquired(call, connection);
        connectionAcquiredNanos = System.nanoTime();

        try {
            // Remote IP from the live socket. A null socket or a non-inet address throws, and the
            // catch leaves ip and dnsOptimize unchanged.
            networkLog.ip = ((InetSocketAddress) connection.socket().getRemoteSocketAddress()).getAddress().getHostAddress();

            //1、-1：没有检查对象
            //2、0：DNS 没有优化
            //3、1：DNS 已优化
            networkLog.dnsOptimize = dnsOptimizeChecker == null ? "-1"
                    : !TextUtils.isEmpty(networkLog.reqHost) && !TextUtils.isEmpty(networkLog.ip)
                            && dnsOptimizeChecker.matches(networkLog.reqHost, networkLog.ip) ? "1" : "0";
        } catch (Exception e) {
            e.printStackTrace();
        }

        //更新协议名
        networkLog.netProtocolName = connection.protocol().toString();

        //handshake
        Handshake h = connection.handshake();

        //系统代理
        networkLog.sysProxy = SystemProxyDetector.detect();

        //req 代理
        Route route = connection.route();
        // A null route gives "custom", a DIRECT proxy gives "no", and an HTTP or SOCKS proxy gives
        // "yes".
        Proxy proxy = route == null ? null : route.proxy();
        networkLog.reqProxy = proxy == null ? "custom"
                : (proxy.type() == Proxy.Type.DIRECT ? "no" : "yes");

        // The handshake is null on plaintext connections, so the TLS version and certificate
        // fields are only set over TLS.
        if (null != h) {
            //tls 版本
            networkLog.tlsProtocolVersion = h.tlsVersion().javaName();

            List<Certificate> certs = h.peerCertificates();
            if (null != certs && certs.size() > 0) {
                // Only the first peer certificate is read, and only if it is X.509; otherwise
                // issuer and subject stay unset.
                Certificate cert = certs.get(0);

                if (cert instanceof X509Certificate) {
                    X509Certificate xCert = (X509Certificate) cert;
                    Principal issuerInfo = xCert.getIssuerDN();
                    Principal subjectInfo = xCert.getSubjectDN();

                    networkLog.peerCertIssuer = issuerInfo == null ? "" : issuerInfo.getName();
                    networkLog.peerCertSubject = subjectInfo == null ? "" : subjectInfo.getName();
                }
            }
        }

        logEvent("connectionAcquired");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.connectionAcquired(call, connection);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void connectionReleased(@NonNull Call call, @NonNull Connection connection) {
        super.connectionReleased(call, connection);
        connectionReleasedNanos = System.nanoTime();

        logEvent("connectionReleased");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.connectionReleased(call, connection);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void requestHeadersStart(@NonNull Call call) {
        super.requestHeadersStart(call);
        // Base stamp for fetchTime, waitTime, reqCost, req, block and the reused-connection cost.
        requestHeadersStartNanos = System.nanoTime();

        //如果建立了连接，那么计算 block 耗时（请求头开始 - 连接结束）
        if (connectStarted) {
            // block is the gap between the end of connect and the start of the request headers; on
            // a reused connection it is never set.
            networkLog.block = formatSeconds(requestHeadersStartNanos - connectEndNanos);
        }

        // Fallback for task when neither DNS nor connect ran, i.e. a reused connection.
        if (TextUtils.isEmpty(networkLog.task)) {
            //计算 task 时间（请求头开始 - callStart）
            networkLog.task = formatSeconds(requestHeadersStartNanos - callStartNanos);
        }

        networkLog.reqStart = String.valueOf(System.currentTimeMillis());

        logEvent("requestHeadersStart");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.requestHeadersStart(call);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void requestHeadersEnd(@NonNull Call call, @NonNull Request httpRequest) {
        super.requestHeadersEnd(call, httpRequest);
        requestHeadersEndNanos = System.nanoTime();

        logEvent("requestHeadersEnd");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.requestHeadersEnd(call, httpRequest);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void requestBodyStart(@NonNull Call call) {
        super.requestBodyStart(call);
        requestBodyStartNanos = System.nanoTime();

        logEvent("requestBodyStart");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.requestBodyStart(call);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void requestBodyEnd(@NonNull Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        requestBodyEndNanos = System.nanoTime();

        //计算公式 requestBodyEnd 时刻 - 请求头 start
        networkLog.reqCost = formatSeconds(requestBodyEndNanos - requestHeadersStartNanos);

        // Calls without a request body never reach requestBodyEnd, so for them totalBytesSent and
        // reqCost keep their defaults.
        networkLog.totalBytesSent = String.valueOf(byteCount);

        logEvent("requestBodyEnd");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.requestBodyEnd(call, byteCount);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void responseHeadersStart(@NonNull Call call) {
        super.responseHeadersStart(call);
        responseHeadersStartNanos = System.nanoTime();

        logEvent("responseHeadersStart");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.responseHeadersStart(call);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void responseHeadersEnd(@NonNull Call call, @NonNull Response response) {
        super.responseHeadersEnd(call, response);
        // Closes fetchTime, which callEnd measures from requestHeadersStartNanos.
        responseHeadersEndNanos = System.nanoTime();

        //赋值 时间
        long requestTime = response.sentRequestAtMillis();
        long responseTime = response.receivedResponseAtMillis();
        // OkHttp's wall-clock send and receive times in milliseconds; requestTime also seeds exid.
        networkLog.reqTime = String.valueOf(requestTime);
        networkLog.respTime = String.valueOf(responseTime);

        //赋值 响应码
        networkLog.respCode = String.valueOf(response.code());

        //赋值 大小
        Headers responseHeaders = response.headers();
        // Headers.get returns null when Content-Length is absent, e.g. for a chunked body;
        // receivedKB then falls back to totalBytesReceived.
        if (null != responseHeaders) {
            networkLog.respSize = responseHeaders.get("Content-Length");
        } else {
            networkLog.respSize = "";
        }

        //生成 exid
        try {
            // exid combines the URL path, the tracker uid (empty without config), the xid query
            // parameter (null if absent) and the request time; on failure the trace is printed and
            // exid stays unset.
            TrackerConfig config = Trackers.getInstance().getTrackerConfig();
            String uid = config != null ? config.getUid() : "";
            String xid = requestUrl.getQueryParameter("xid");
            networkLog.exid = ExidBuilder.build(requestUrl.getPath(), uid, xid, String.valueOf(requestTime));
        } catch (Exception e) {
            e.printStackTrace();
        }

        logEvent("responseHeadersEnd");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.responseHeadersEnd(call, response);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void responseBodyStart(@NonNull Call call) {
        super.responseBodyStart(call);
        responseBodyStartNanos = System.nanoTime();

        logEvent("responseBodyStart");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.responseBodyStart(call);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void responseBodyEnd(@NonNull Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        responseBodyEndNanos = System.nanoTime();

        //计算公式（结束时刻-响应头开始时刻）
        networkLog.resCost = formatSeconds(responseBodyEndNanos - responseHeadersStartNanos);

        //(响应体结束 - 请求头开始)
        networkLog.req = formatSeconds(responseBodyEndNanos - requestHeadersStartNanos);

        // Set before callEnd, so receivedKB can use it when Content-Length was missing.
        networkLog.totalBytesReceived = String.valueOf(byteCount);

        logEvent("responseBodyEnd");

        if (eventListeners != null) {
            for (MetricsListener el : eventListeners) {
                if (el != null) {
                    el.responseBodyEnd(call, byteCount);
                } else {
                    break;
                }
            }
        }
    }

    //记录异常错误
    private void recordExceptionCode(IOException e) {

        // Order matters: ConnectException, PortUnreachableException, NoRouteToHostException and
        // BindException all extend SocketException. The generic SocketException check must come
        // after them, or they would all map to SOCKET_ERROR.
        if (e instanceof ConnectException) {
            networkLog.respCode = String.valueOf(CONNECT_ERROR);
        } else if (e instanceof SocketTimeoutException) {
            networkLog.respCode = String.valueOf(TIMEOUT_ERROR);
        } else if (e instanceof UnknownHostException) {
            networkLog.respCode = String.valueOf(UNKNOWN_HOST_ERROR);
        } else if (e instanceof ProtocolException) {
            networkLog.respCode = String.valueOf(PROTOCOL_ERROR);
        } else if (e instanceof PortUnreachableException) {
            networkLog.respCode = String.valueOf(PORT_UNREACHABLE_ERROR);
        } else if (e instanceof NoRouteToHostException) {
            networkLog.respCode = String.valueOf(NO_ROUTE_ERROR);
        } else if (e instanceof MalformedURLException) {
            networkLog.respCode = String.valueOf(MALFORMED_URL_ERROR);
        } else if (e instanceof HttpRetryException) {
            networkLog.respCode = String.valueOf(RETRY_ERROR);
        } else if (e instanceof BindException) {
            networkLog.respCode = String.valueOf(BIND_ERROR);
        } else if (e instanceof SocketException) {
            networkLog.respCode = String.valueOf(SOCKET_ERROR);
        } else if (e != null) {
            // Any other IOException is matched by its message text, e.g. a message containing
            // "Canceled" gives 1001. A message that matches nothing, or no message at all, leaves
            // respCode unchanged.
            String errMsg = e.getMessage();
            if (!TextUtils.isEmpty(errMsg) && errMsg.contains("Canceled")) {
                networkLog.respCode = String.valueOf(CANCELED_ERROR);
            } else if (!TextUtils.isEmpty(errMsg) && errMsg.contains("Invalid Response")) {
                networkLog.respCode = String.valueOf(INVALID_RESPONSE_ERROR);
            } else if (!TextUtils.isEmpty(errMsg)
                    && errMsg.contains("Permission Denied Response")) {
                networkLog.respCode = String.valueOf(PERMISSION_DENIED_ERROR);
            }
        }
    }
}
