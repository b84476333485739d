/*
 * Periodically fetches the DNS optimization config over HTTP while the app is in the foreground
 * and the feature is enabled, and hands the result to DnsOptimizer. init stores the client and URL
 * provider, creates the shared Handler once, and registers a ForegroundTracker listener. That
 * listener starts a fetch when the app enters the foreground and cancels the pending refresh when
 * it leaves. The failure callback and the end of the response callback both post a delayed
 * MSG_REFRESH, whose handler fetches again only if still enabled and in the foreground, so
 * fetching forms a self-rescheduling loop. Parsed responses update the refresh interval, httpdns
 * switch and IPv6 ordering settings, then run IP optimization on a new thread.
 */
package app.dns;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.ikdnsoptimize.core.DnsConfigInfo;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.tracker.utils.UrlHelper;

import app.network.quality.NetworkQualityEventListener;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import androidx.annotation.NonNull;

import json.JsonParser;

/**
 * 1、注册监听前后台
 * 2、前台屏幕开时刷新配置 <br />
 * 3、用 Handler 发送消息<br />
 */

public class DnsConfigHelper {
    public static final String TAG = "DnsConfigHelper";

    /**
     * Used until a config supplies a positive httpdns_refresh_timeout; with 30 the next refresh
     * message is delayed 30 * 1000L = 30000 ms.
     */
    public static final int DEFAULT_REFRESH_SECONDS = 30;
    /**
     * Volatile because it is written from the OkHttp response callback and read when the next
     * refresh is scheduled.
     */
    public volatile int refreshIntervalSeconds = DEFAULT_REFRESH_SECONDS;  // 这个刷新间隔是从配置中得到的 refresh_timeout
    /**
     * Only this message code is posted, so removeMessages(MSG_REFRESH) cancels every pending
     * refresh.
     */
    public static final int MSG_REFRESH = 1;  // handler msg what
    /**
     * Checked by the foreground listener, the handler callback and the DnsStrategyHelper
     * listeners, so turning it off stops all of them at their next event.
     */
    public volatile boolean enabled = true;
    /**
     * Overwritten from httpdns_switch on every parsed response; when false, new IPs are not
     * applied but the refresh loop keeps running.
     */
    public volatile boolean httpdnsEnabled = true;  // 配置中的switch
    public OkHttpClient httpClient;
    public UrlProvider urlProvider;  // 请求路径封装
    /**
     * Static and created only by the first init; a non-null value also serves as the "initialized"
     * test in init, setEnabled and fetchConfig.
     */
    public static Handler handler;

    public static final DnsConfigHelper INSTANCE = new DnsConfigHelper();
    @NonNull
    public static DnsConfigHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Later calls still replace the client and URL provider but return before creating a second
     * handler or registering a second foreground listener. The Handler is built without an
     * explicit Looper, so this must run on a thread that has one, such as the main thread.
     */
    public void init(@NonNull Application app, OkHttpClient httpClient, UrlProvider urlProvider) {

        this.httpClient = httpClient;
        this.urlProvider = urlProvider;

        if (handler != null) {
            IKLog.d(TAG, "You has been initialized 'DnsConfigHelper'.");
            return;
        }

        handler = createHandler();
        // Lets the network quality listener ask whether a host/IP pair is the optimized IP
        // currently cached by DnsOptimizer.
        NetworkQualityEventListener.setDnsOptimizeChecker(DnsOptimizer.getInstance()::isOptimizedIp);
        // only Activity actions are listened, so not applicable for pure service
        ForegroundTracker.register(app, new ForegroundTracker.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                // While disabled, neither a fetch nor a cancel happens here; setEnabled(false) has
                // already removed any pending message.
                if (!isEnabled()) {
                    IKLog.i(TAG, "user disable, so do not update dns optimize ip in this time.");
                    return;
                }
                if (isForeground) {
                    fetchConfig();
                } else {
                    stopRefresh();
                }
            }
        });
    }

    /**
     * The flag is always stored, but fetching or cancelling happens only after init. Enabling
     * fetches at once, even when the app is in the background.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        IKLog.i(TAG, String.format("DnsConfigHelper setEnable = %s", enabled));

        if (handler == null || httpClient == null || urlProvider == null) {
            IKLog.i(TAG, "DnsConfigHelper has been not initialized, so just modify flag");
            return;
        }

        if (enabled) {
            fetchConfig();
        } else {
            stopRefresh();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * 创建 handler
     */
    private Handler createHandler() {
        // The message content is ignored; every delivered message leads to the same checks.
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                final DnsConfigHelper helper = DnsConfigHelper.getInstance();
                // Both conditions are re-checked at delivery because either may have changed
                // during the delay.
                if (helper.isEnabled() && ForegroundTracker.isForeground()) {
                    helper.fetchConfig();
                }
                return true;
            }
        });
    }

    /**
     * 发起ping请求 & 监听处理结果
     */
    private void fetchConfig() {

        if (handler == null || httpClient == null || urlProvider == null) {
            IKLog.e(TAG, "You must init 'DnsConfigHelper', before calling this function.");
            return;
        }

        // The URL is the provider's base plus the encoded atom parameters. An empty URL returns
        // without rescheduling, so the loop pauses until the next foreground change or enable.
        String endPoint = UrlHelper.makeUrl(urlProvider.get(), AtomManager.getInstance().getAtomModel().toEncodedParamMap());
        if (TextUtils.isEmpty(endPoint)) {
            return;
        }

        Request request = new Request.Builder().get().url(endPoint).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                // Removing before sending keeps at most one pending refresh, even when a
                // foreground change and setEnabled each start a fetch.
                getHandler().removeMessages(MSG_REFRESH);
                getHandler().sendEmptyMessageDelayed(MSG_REFRESH, getRefreshIntervalSeconds() * 1000L);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.body() != null) {
                    String respStr = response.body().string();
                    if (!TextUtils.isEmpty(respStr)) {
                        DnsConfigInfo result = JsonParser.fromJson(respStr, DnsConfigInfo.class);
                        if (result != null) {
                            applyRefreshSettings(result);
                            applyOptimizedIps(result);
                        }
                    }
                }

                // Scheduled after the config is applied, so a new refresh_timeout takes effect for
                // this very delay.
                getHandler().removeMessages(MSG_REFRESH);
                getHandler().sendEmptyMessageDelayed(MSG_REFRESH, getRefreshIntervalSeconds() * 1000L);
            }

            /**
             * 刷新配置
             */
            private void applyRefreshSettings(@NonNull DnsConfigInfo info) {
                // A zero or negative timeout keeps the previous interval.
                if (info.httpdns_refresh_timeout > 0) {
                    setRefreshIntervalSeconds(info.httpdns_refresh_timeout);  // 获取配置文件中的ping间隔时间
                }
                setHttpdnsSwitchOn(info.httpdns_switch);
                Ipv6FirstSwitch.setEnabled(info.httpdns_ipv6_first);
                // Long.parseLong(null) throws NumberFormatException, so a missing or unparsable
                // value leaves the previous leeway in place.
                try {
                    IpSelectionAlgorithm.setIpv6LeewayMs(Long.parseLong(info.httpdns_ipv6_leeway));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    // Double.parseDouble(null) throws NullPointerException rather than
                    // NumberFormatException, which is why both are caught here.
                    IpSelectionAlgorithm.setIpv6LeewayPercent(Double.parseDouble(info.httpdns_ipv6_leeway_percent));
                } catch (NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

            /**
             * 应用优化IP
             */
            private void applyOptimizedIps(final DnsConfigInfo c) {
                // Reads the switch just set by applyRefreshSettings, so the same response both
                // turns the feature off and skips its own IPs.
                if (isHttpdnsEnabled()) {
                    // 因为DnsOptimizer#applyConfig会执行IO操作，所以要放到子线程
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DnsOptimizer.getInstance().applyConfig(c);
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * 取消刷新
     */
    private void stopRefresh() {
        // Cancels only the pending message; a request already in flight still posts a new refresh
        // when it completes.
        if (handler == null) {
            return;
        }
        handler.removeMessages(MSG_REFRESH);
    }

    public boolean isHttpdnsEnabled() {
        return httpdnsEnabled;
    }

    public void setHttpdnsSwitchOn(boolean switchOn) {
        this.httpdnsEnabled = switchOn;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public int getRefreshIntervalSeconds() {
        return refreshIntervalSeconds;
    }

    public void setRefreshIntervalSeconds(int refreshIntervalSeconds) {
        this.refreshIntervalSeconds = refreshIntervalSeconds;
    }
}
