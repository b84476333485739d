/*
 * Polls a configuration URL on a main-thread Handler and pushes the parsed connection settings
 * into a LuBanCommManager. start stores the manager and arms polling. On its first call it also
 * registers a foreground listener that stops polling in background and resumes it one second after
 * the app returns. fetchConfig sends an async GET and reschedules itself 30 seconds later on both
 * failure and success. Clearing the Handler queue before each post keeps at most one fetch queued,
 * and the active flag stops fetches while in background.
 */
package app.refresh;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.wellara.luban.comm.adapter.network.ConnConfigResponse;
import com.wellara.luban.comm.api.LuBanCommManager;
import com.quavatro.ingkee.atom.AtomManager;

import app.cache.ConnConfig;

import address.ServerAddress;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import androidx.annotation.NonNull;

import app.util.AppLog;

import lifecycle.AppForegroundTracker;
import lifecycle.ForegroundListener;

/**
 * 配置更新服务
 */
public class ConfigRefresher {
    public static final ConfigRefresher INSTANCE = new ConfigRefresher();
    /**
     * Cleared in background and set by start and onForeground. fetchConfig does nothing while it
     * is false.
     */
    public volatile boolean active;
    public static final String TAG = "RefreshExecutor";
    /**
     * Created on the first start call and bound to the main Looper, so every posted fetchConfig
     * runs on the main thread.
     */
    public Handler handler;

    public static ConfigRefresher getInstance() {
        return INSTANCE;
    }

    /**
     * Replaced on every start call. Successful fetches refresh whichever manager was set last.
     */
    public LuBanCommManager commManager;

    /**
     * 启动后会定时执行任务
     */
    public void start(Application application, LuBanCommManager commManager, String refreshUrl) {
        this.commManager = commManager;
        // A null handler marks the first call. The foreground listener is therefore registered
        // only once, and later calls just reset the queue.
        if (null == handler) {
            handler = new Handler(Looper.getMainLooper());
            // The listener's lambdas capture the refreshUrl of this first call. A later start with
            // a different URL does not change what onForeground posts.
            AppForegroundTracker.getInstance().addListener(new ForegroundListener() {
                @Override
                public void onBackground() {
                    handler.removeCallbacksAndMessages(null);  //此Handler创建时就指定了主线程的Looper
                    active = false;
                }

                @Override
                public void onForeground() {
                    if (!active) {
                        active = true;
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(() -> fetchConfig(refreshUrl), 1000);
                    }
                }
            });
            active = true;
            // The first call fetches immediately rather than after the one-second delay used on
            // later starts and on foreground.
            fetchConfig(refreshUrl);
        } else {
            active = true;
            handler.removeCallbacksAndMessages(null); //这里要清空旧的 Handler 队列
            handler.postDelayed(() -> fetchConfig(refreshUrl), 1000);
        }
    }

    private void fetchConfig(String refreshUrl) {
        // Stops a fetch that was still queued, or was posted by a network callback, after the app
        // moved to background.
        if (!active || handler == null) {
            return;
        }
        BaseRequest baseRequest = new BaseRequest();
        baseRequest.reqUrl = buildUrl(refreshUrl);
        baseRequest.reqType = IKNetworkManager.REQ_TYPE.GET;
        IKNetworkManager.getInstance().getAsyncHttp(baseRequest, new BaseResponse(ConnConfigResponse.class), new IKNetworkManager.NetworkCallback<ConnConfigResponse>() {
            @Override
            public void onFailure(int errorCode) {
                // A failure retries after a fixed 30 seconds, replacing any fetch already queued.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> fetchConfig(refreshUrl), 30000);
            }

            @Override
            public void onSuccess(ConnConfigResponse response) {
                // A response without any single_ips is ignored, so the manager keeps its previous
                // config. Polling still continues below.
                if (response != null && response.single_ips != null && response.single_ips.size() > 0) {
                    ConnConfig response2 = new ConnConfig();

                    response2.connectTimeout = response.connect_timeout;
                    response2.handshakeTimeout = response.handshake_timeout;
                    response2.loginTimeout = response.login_timeout;
                    response2.heartbeatInterval = response.heartbeat_interval;
                    response2.subscribeTimeout = response.subscribe_timeout;
                    response2.backupConnectTimeout = response.backup_connect_timeout;
                    response2.backupReadTimeout = response.backup_read_timeout;
                    response2.singleBackupUris = response.single_backup_uri;

                    response2.linkSession = response.link_session;

                    // fill hosts
                    response2.hosts = new ArrayList<>();
                    AppLog.debug(TAG, "Host = " + response.single_ips);
                    AppLog.debug(TAG, "Session = " + response.link_session);
                    for (String ip : response.single_ips) {
                        if (!TextUtils.isEmpty(ip)) {
                            String[] splits = ip.split(":");
                            if (splits.length == 2 && splits[1].matches("\\d{1,5}")) {
                                response2.hosts.add(new ServerAddress(splits[0], Integer.parseInt(splits[1])));
                            }
                        }
                    }
                    commManager.refresh(response2);
                }
                // Success reschedules exactly like failure, so polling runs every 30 seconds while
                // the app is in foreground.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> fetchConfig(refreshUrl), 30000);
            }
        });
    }


    private String buildUrl(@NonNull String refreshUrl) {
        // Every common parameter is appended as key=value&. Values are URL-encoded, keys are not.
        Map<String, String> commonParams = AtomManager.getInstance().getAtomModel().toParamMap();
        StringBuilder requestUrl = new StringBuilder(refreshUrl).append("?");
        // 通用参数
        for (Map.Entry<String, String> entry : commonParams.entrySet()) {
            requestUrl.append(entry.getKey()).append("=").append(encodeParam(entry.getValue())).append("&");
        }
        // 删除最后一个 &
        requestUrl.deleteCharAt(requestUrl.length() - 1);
        // When the map is empty, the deletion above removes the '?' instead, so the bare
        // refreshUrl is returned. For example, {a=x y} gives refreshUrl?a=x+y.
        return requestUrl.toString();
    }

    /**
     * Returns the raw value if encoding throws. A null value also makes URLEncoder throw, so it
     * comes back as null and is appended as the text null.
     */
    private String encodeParam(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (Exception e) {
            AppLog.error(TAG, "paramEncoder Error: " + string, null);
        }
        return string;
    }


}
