/*
 * Exposes a process-wide facade over one LuBanCommManager and the PushFacade singleton, forwarding
 * listener, send, subscribe and lifecycle calls to them. init has to run first: it stores the
 * Application, builds the manager's connection client, starts ConfigRefresher and hands PushFacade
 * a config whose URLs are looked up once at that moment. Several entry points check the stored
 * Application and log or report an error when it is missing. Every method taking a ConnCallback
 * swaps a null one for ConnCallback.empty before the manager sees it. start binds the connection
 * and push registration to a uid, and stop tears both down.
 */
package com.wellara.luban.comm.api;

import android.app.Application;
import android.app.NotificationManager;
import android.text.TextUtils;
import android.util.Log;

import atom.UidHelper;

import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.protocol.VendorPushPlugin;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import inke.analytics.dispatch.JsonListener;

import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import callback.ResultListener;

import app.push.PushFacade;
import app.push.PushPluginLoader;
import app.push.PushReceiver;

import app.refresh.ConfigRefresher;

import app.sender.SendRequest;

import app.serviceinfo.ServiceInfoManager;

import user.Uid;

public class LuBanComm {
    public static final String TAG = "LuBanComm";
    public static final String PUSH_REGISTER_DEVICE_URL_KEY = "PUSH_DEVICE_REGISTER_URL";
    public static final String CONN_CONFIG_URL_KEY = "CONNECT_CONFIG_REFRESH";
    public static final String PUSH_REGISTER_URL_KEY = "PUSH_REGISTER_URL";
    /**
     * Built in the constructor, so listeners can be registered before init, though the connection
     * client inside it exists only after init.
     */
    public final LuBanCommManager mConnPushManager;
    /**
     * Shared instance returned by getInstance; the public constructor still allows other
     * instances, each with its own manager.
     */
    public static final LuBanComm INSTANCE = new LuBanComm();
    /**
     * Serves as the initialised flag: it stays null until init, and send, start, syncHistoryMsg,
     * unsubscribe and refreshConfigUrl check it.
     */
    public Application application;

    public LuBanComm() {
        this.mConnPushManager = new LuBanCommManager();
    }

    public static LuBanComm getInstance() {
        return INSTANCE;
    }

    public void addConnStateListener(@NonNull IConnStateListener listener) {
        mConnPushManager.addConnStateListener(listener);
    }

    public void addFilterMsgListener(@NonNull String filterKey, @NonNull String filterValue, @NonNull JsonListener listener) {
        mConnPushManager.addFilterMsgObserver(filterKey, filterValue, listener);
    }

    public void addMsgListener(@NonNull JsonListener listener) {
        mConnPushManager.addMsgObserver(listener);
    }

    public void clearCache() {
        mConnPushManager.clearConnCache();
    }

    /**
     * Returns PushFacade's observer list, the same one that registerPushListener and
     * unRegisterPushListener change.
     */
    public List<PushReceiver> getPushListeners() {
        return PushFacade.getInstance().getObservers();
    }

    public void init(Application application, LuBanCommConfig commConfig) {
        // A second init is ignored with a warning, so the first Application and config stay in
        // use.
        if (this.application != null) {
            IKLog.w("LuBanComm", new InkeConnException("Connection has been initialized"));
            return;
        }
        this.application = application;
        // The manager is set up first so its connection client exists before ConfigRefresher and
        // PushFacade are handed the manager and its push observer.
        mConnPushManager.init(application);
        // The three URLs are resolved once here and captured by the PushConfig below, so push
        // registration keeps these values; refreshConfigUrl can only repoint ConfigRefresher.
        String connectConfigUrl = ServiceInfoManager.getInstance().getUrlForKey(CONN_CONFIG_URL_KEY);
        String registerUrl = ServiceInfoManager.getInstance().getUrlForKey(PUSH_REGISTER_URL_KEY);
        String registerDeviceUrl = ServiceInfoManager.getInstance().getUrlForKey(PUSH_REGISTER_DEVICE_URL_KEY);
        ConfigRefresher.getInstance().start(application, mConnPushManager, connectConfigUrl);
        PushFacade.getInstance().init(application, mConnPushManager.getPushObserver(), new PushFacade.PushConfig() {
            @Override
            public String getAppId() {
                return AtomManager.getInstance().getAtomModel().getAppId();
            }

            @Override
            public Map<String, String> getAtomMap() {
                return AtomManager.getInstance().getAtomModel().toParamMap();
            }

            @Override
            public String getRegisterUrl() {
                return registerUrl;
            }

            @Override
            public String getDeviceRegisterUrl() {
                return registerDeviceUrl;
            }

            @Override
            public void createNotificationChannel(@NonNull NotificationManager notificationManager) {
                commConfig.createNotificationChannel(notificationManager);
            }

            @Override
            public String getSmid() {
                return AtomManager.getInstance().getAtomModel().getSmid();
            }

            @Override
            public void getSmidAsync(@NonNull ResultListener<String> smidListener) {
                String smid = getSmid();
                Log.i("PushConfig", "getSmidDirectly, smid: " + smid);
                if (TextUtils.isEmpty(smid)) {
                    AtomManager.getInstance().addListener(new AtomManager.AtomListener() {
                        @Override
                        public void onSmidAcquired(@NonNull String smid) {
                            Log.i("PushConfig", "getSmidAsync, smid: " + smid);
                            smidListener.accept(smid);
                            // The listener removes itself after the first smid, so smidListener is
                            // called only once.
                            AtomManager.getInstance().removeListener(this);
                        }

                        @Override
                        public void onOaidAcquired(@NonNull String oaid) {
                        }

                        @Override
                        public void onUidUpdated(@Nullable String uid) {
                            // Uid updates that arrive while waiting for the smid are handed to
                            // UidHelper with this listener.
                            UidHelper.notifyUid(this, uid);
                        }
                    });
                } else {
                    smidListener.accept(smid);
                }
            }

            @Override
            @NonNull
            public List<VendorPushPlugin> getVendorPushPlugins() {
                return PushPluginLoader.getInstance().getPlugins();
            }

            @Override
            public boolean isOpenInkePush() {
                return commConfig.isOpenInkePush();
            }
        });
        // Device-level push registration runs at the end of init, separate from the uid-based
        // registration that start triggers.
        PushFacade.getInstance().registerByDeviceId();
    }

    /**
     * True only while the client reports a live connection; before init the manager has no client
     * and this is false.
     */
    public boolean isAvailable() {
        return mConnPushManager.isLogin();
    }

    public void refreshAtomInfo() {
        mConnPushManager.refreshAtomInfo();
    }

    /**
     * Restarts ConfigRefresher with a caller-supplied URL in place of the one resolved during
     * init; before init it only logs.
     */
    public void refreshConfigUrl(String url) {
        if (this.application == null) {
            IKLog.w(TAG, "refreshConfigUrl:" + new InkeConnException("请先初始化"));
        } else {
            ConfigRefresher.getInstance().start(this.application, mConnPushManager, url);
        }
    }

    public void registerPushListener(@NonNull PushReceiver pushReceiver) {
        PushFacade.getInstance().addObserver(pushReceiver);
    }

    public void removeConnStateListener(@NonNull IConnStateListener listener) {
        mConnPushManager.removeConnStateListener(listener);
    }

    public void removeFilterMsgListener(@NonNull JsonListener listener) {
        mConnPushManager.removeFilterMsgObserver(listener);
    }

    public void removeMsgListener(@NonNull JsonListener listener) {
        mConnPushManager.removeMsgObserver(listener);
    }

    /**
     * Before init the request's callback gets code 1005; a null request is then only logged.
     */
    public void send(@Nullable SendRequest request) {
        if (this.application == null) {
            IKLog.e(TAG, "send:" + new InkeConnException("请先初始化鲁班通信SDK"));
            if (request != null) {
                request.callback.onResponse(1005, "请先初始化鲁班通信SDK", null);
                return;
            }
            return;
        }
        this.mConnPushManager.send(request);
    }

    public void setDebug(boolean isDebug) {
        PushFacade.getInstance().setLogEnabled(isDebug);
        mConnPushManager.setDebug(isDebug);
    }

    /**
     * Before init it only logs, and the callback is not invoked.
     */
    public void start(long uid, ConnCallback callback) {
        if (this.application == null) {
            IKLog.w(TAG, "start:" + new InkeConnException("请先初始化"));
            return;
        }
        ConnCallback realCallback = callback;
        if (callback == null) {
            realCallback = ConnCallback.empty;
        }
        mConnPushManager.start(Uid.of(uid), realCallback);
        // Uid push registration follows right after the start request is handed to the manager,
        // without depending on its result.
        PushFacade.getInstance().registerWhenLogin(uid);
    }

    /**
     * Closes the connection with logout and then shutdown, and can also unregister the uid's push
     * binding; it does not go through the manager's stop method.
     */
    public void stop(boolean unRegisterPush, ConnCallback callback) {
        ConnCallback realCallback = callback;
        if (callback == null) {
            realCallback = ConnCallback.empty;
        }
        // The uid is read from the manager before logout and shutdown act on the client; with no
        // client the manager returns null and this step is skipped.
        if (unRegisterPush && mConnPushManager.getUid() != null) {
            long uid = mConnPushManager.getUid().value;
            PushFacade.getInstance().unRegisterWhenLogout(uid);
        }
        mConnPushManager.logout();
        mConnPushManager.shutdown();
        // Success is reported unconditionally once logout and shutdown return.
        realCallback.onResponse(ConnCallback.CODE_SUCCESS, "成功", null);
    }

    /**
     * Has no init check of its own; before init the manager finds no client and replies with code
     * 1004.
     */
    public void subscribe(String topic, ConnCallback callback) {
        ConnCallback realCallback = callback;
        if (callback == null) {
            realCallback = ConnCallback.empty;
        }
        mConnPushManager.subscribe(topic, realCallback);
    }

    public void syncHistoryMsg(String topic, ConnCallback callback) {
        if (this.application == null) {
            IKLog.w(TAG, "syncHistoryMsg:" + new InkeConnException("请先初始化"));
            return;
        }
        ConnCallback realCallback = callback;
        if (callback == null) {
            realCallback = ConnCallback.empty;
        }
        mConnPushManager.syncHistoryMsg(topic, realCallback);
    }

    public void unRegisterPushListener(@NonNull PushReceiver pushReceiver) {
        PushFacade.getInstance().removeObserver(pushReceiver);
    }

    public void unsubscribe(String topic, ConnCallback callback) {
        if (this.application == null) {
            IKLog.w(TAG, "unsubscribe:" + new InkeConnException("请先初始化"));
            return;
        }
        ConnCallback realCallback = callback;
        if (callback == null) {
            realCallback = ConnCallback.empty;
        }
        mConnPushManager.unSubscribe(topic, realCallback);
    }

    /**
     * Keeps the push registration and only closes the connection.
     */
    public void stop(ConnCallback callback) {
        stop(false, callback);
    }
}
