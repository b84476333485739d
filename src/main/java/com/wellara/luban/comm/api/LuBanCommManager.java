/*
 * Owns the single ConnectClient that carries the connection and routes events from it to the
 * registries held here. The registries and the push observer are created in the constructor, so
 * listeners can be attached at any time. init builds the client and subscribes TrackCa and all
 * four registries to it. Until init runs, every client-backed method finds no client and either
 * does nothing, logs, returns null or false, or reports an error code to the callback. The
 * operation methods adapt the client's ResultCallback to ConnCallback, with success mapped to
 * CODE_SUCCESS and "成功".
 */
package com.wellara.luban.comm.api;

import android.app.Application;

import address.ServerAddress;

import app.cache.ConnConfig;

import client.ConnectClient;

import com.wellara.luban.comm.adapter.track.TrackCa;
import com.wellara.luban.comm.api.center.ConnStateCenter;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import connection.ResultCallback;

import inke.analytics.dispatch.JsonListener;
import inke.analytics.dispatch.JsonListenerRegistry;
import inke.analytics.dispatch.MsgListenerRegistry;

import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.push.observer.JsonObserver;
import app.push.observer.PushAckListener;
import app.push.observer.PushConnStateObserver;

import org.json.JSONObject;

import app.refresh.LogAdapter;

import app.sender.SendRequest;

import app.connection.ConnectionListener;

import app.subscribe.Subscriber;

import user.Uid;

public class LuBanCommManager {
    public static final String TAG = "LuBanCommManager";
    /**
     * Receives connection state from the client and relays it to the IConnStateListener objects
     * added through addConnStateListener.
     */
    public final ConnStateCenter mConnStateCenter;
    /**
     * Null until init; each method null-checks it through getConnClient.
     */
    public ConnectClient mConnClient;
    /**
     * In this class it only enables the info logs when start or stop is called before init.
     */
    public boolean isDebug = false;
    /**
     * Holds listeners that are registered with a key/value filter.
     */
    public final MsgListenerRegistry mMsgObserver;
    public final PushConnStateObserver mPushObserver;
    /**
     * Holds listeners that are registered without a filter.
     */
    public final JsonListenerRegistry mMsgCenter;

    public LuBanCommManager() {
        this.mMsgObserver = new MsgListenerRegistry();
        this.mPushObserver = new PushConnStateObserver();
        this.mMsgCenter = new JsonListenerRegistry();
        this.mConnStateCenter = new ConnStateCenter();
    }

    private ConnectClient getConnClient() {
        return this.mConnClient;
    }

    public void addConnStateListener(@NonNull IConnStateListener listener) {
        this.mConnStateCenter.addConnStateListener(listener);
    }

    public void addFilterMsgObserver(@NonNull String filterKey, @NonNull String filterValue, @NonNull JsonListener listener) {
        this.mMsgObserver.addFilter(filterKey, filterValue, listener);
    }

    public void addMsgObserver(@NonNull JsonListener listener) {
        this.mMsgCenter.addListener(listener);
    }

    /**
     * Re-runs the client's init to reset its cached state; before init it only logs.
     */
    public void clearConnCache() {
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
            return;
        }
        getConnClient().init();
    }

    public ServerAddress getConnectedAddr() {
        if (getConnClient() != null) {
            return getConnClient().getActiveAtom();
        }
        return null;
    }

    public MsgListenerRegistry getMsgObserver() {
        return this.mMsgObserver;
    }

    public PushConnStateObserver getPushObserver() {
        return this.mPushObserver;
    }

    /**
     * Returns null when there is no client, so callers have to handle that case.
     */
    public Map<String, Subscriber> getSubscribers() {
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
            return null;
        }
        return getConnClient().getSubscriptions();
    }

    /**
     * Null before init; LuBanComm.stop relies on this to skip push unregistration.
     */
    public Uid getUid() {
        if (getConnClient() == null) {
            return null;
        }
        return getConnClient().getInfoConfig();
    }

    /**
     * Must run before the client-backed methods; calling it again would build a new client, while
     * observers registered on the old one would stay there.
     */
    public void init(Application application) {
        TrackCa trackCa = new TrackCa(application, this);
        // The connection params are supplied lazily from AtomManager at each request, so atom
        // changes are picked up without rebuilding; parallel connect is enabled and the five
        // observers are added in the order shown.
        this.mConnClient = new ConnectClient.Builder(application).setParamsSupplier(() -> {
            return AtomManager.getInstance().getAtomModel().toParams().toJson();
        }).setLogger(new LogAdapter()).addObserver(trackCa).addObserver(this.mConnStateCenter).addObserver(this.mMsgObserver).addObserver(this.mPushObserver).addObserver(this.mMsgCenter).setParallelConnect(true).build();
        // The push observer needs the client reference, so this follows build.
        this.mPushObserver.setConnection(this.mConnClient);
        // TrackCa serves both as a client observer and as the push ack listener.
        setOnPushAckStatusChangedListener(trackCa);
    }

    public boolean isDebug() {
        return this.isDebug;
    }

    public boolean isLogin() {
        if (getConnClient() == null) {
            return false;
        }
        return getConnClient().isConnected();
    }

    public void logout() {
        if (getConnClient() == null) {
            return;
        }
        getConnClient().resetConnection();
    }

    /**
     * Applies a connection config to the client; before init the config is dropped with a warning.
     */
    public void refresh(ConnConfig response) {
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
        } else {
            getConnClient().applyConnConfig(response);
        }
    }

    public void refreshAtomInfo() {
        if (getConnClient() != null) {
            getConnClient().refreshAtomInfo();
        }
    }

    public void registerConnStateObserver(ConnectionListener observer) {
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
        } else {
            getConnClient().registerConnStateObserver(observer);
        }
    }

    public void registerPushMsgObserver(JsonObserver observer) {
        this.mPushObserver.addObserver(observer);
    }

    public void removeConnStateListener(@NonNull IConnStateListener listener) {
        this.mConnStateCenter.removeConnStateListener(listener);
    }

    public void removeFilterMsgObserver(@NonNull JsonListener listener) {
        this.mMsgObserver.removeListener(listener);
    }

    public void removeMsgObserver(@NonNull JsonListener listener) {
        this.mMsgCenter.removeListener(listener);
    }

    /**
     * Unlike LuBanComm.send, this reads request.callback without a null check, so request is
     * expected to be non-null.
     */
    public void send(SendRequest request) {
        if (getConnClient() == null) {
            IKLog.w(TAG, "请先初始化鲁班通信SDK");
            request.callback.onResponse(1005, "请先初始化鲁班通信SDK", null);
            return;
        }
        getConnClient().send(request);
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public void setOnPushAckStatusChangedListener(PushAckListener listener) {
        this.mPushObserver.setListener(listener);
    }

    /**
     * Destroys the client but keeps the reference, so the later null checks still pass.
     */
    public void shutdown() {
        if (getConnClient() == null) {
            return;
        }
        getConnClient().destroy();
    }

    /**
     * Error codes before init differ by operation: 2002 here, -1 for stop, and 1004 for subscribe,
     * syncHistoryMsg and unSubscribe.
     */
    public void start(@NonNull Uid uid, ConnCallback callback) {
        if (getConnClient() == null) {
            if (isDebug()) {
                IKLog.i(TAG, "start :长连接还未初始化");
            }
            callback.onResponse(2002, "长连接还未初始化", null);
            return;
        }
        // The client's failure message becomes msg and its result JSON is passed through
        // unchanged.
        getConnClient().start(uid, new ResultCallback() {
            @Override
            public void onFail(int code, @Nullable Throwable error, JSONObject result) {
                callback.onResponse(code, error.getMessage(), result);
            }

            @Override
            public void onSuccess(JSONObject result) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", result);
            }
        });
    }

    /**
     * Not called from LuBanComm, whose stop uses logout and shutdown instead.
     */
    public void stop(ConnCallback callback) {
        if (getConnClient() == null) {
            if (isDebug()) {
                IKLog.i(TAG, "stop :长连接还未初始化");
            }
            callback.onResponse(-1, "长连接还未初始化", null);
            return;
        }
        getConnClient().stop(new ResultCallback() {
            @Override
            public void onFail(int code, @Nullable Throwable error, JSONObject result) {
                callback.onResponse(code, error.getMessage(), result);
            }

            @Override
            public void onSuccess(JSONObject result) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", result);
            }
        });
    }

    /**
     * Returns the client's boolean result, or false before init after the callback has received
     * 1004.
     */
    public boolean subscribe(@NonNull String topic, ConnCallback callback) {
        if (getConnClient() == null) {
            callback.onResponse(1004, "长连接还未初始化", null);
            return false;
        }
        return getConnClient().subscribe(topic, new ResultCallback() {
            @Override
            public void onFail(int code, @Nullable Throwable error, JSONObject result) {
                callback.onResponse(code, error.getMessage(), result);
            }

            @Override
            public void onSuccess(JSONObject result) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", result);
            }
        });
    }

    /**
     * Requests history for a topic through the client; results reach the callback in the same
     * adapted form.
     */
    public void syncHistoryMsg(String topic, ConnCallback callback) {
        if (getConnClient() == null) {
            callback.onResponse(1004, "长连接还未初始化", null);
            return;
        }
        getConnClient().syncHistory(topic, new ResultCallback() {
            @Override
            public void onFail(int code, @Nullable Throwable error, JSONObject result) {
                callback.onResponse(code, error.getMessage(), result);
            }

            @Override
            public void onSuccess(JSONObject result) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", result);
            }
        });
    }

    /**
     * Mirrors subscribe: false with code 1004 before init, otherwise the client's own return
     * value.
     */
    public boolean unSubscribe(@NonNull String topic, ConnCallback callback) {
        if (getConnClient() == null) {
            callback.onResponse(1004, "长连接还未初始化", null);
            return false;
        }
        return getConnClient().unsubscribe(topic, new ResultCallback() {
            @Override
            public void onFail(int code, @Nullable Throwable error, JSONObject result) {
                callback.onResponse(code, error.getMessage(), result);
            }

            @Override
            public void onSuccess(JSONObject result) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", result);
            }
        });
    }

    /**
     * Removes a connection listener added through registerConnStateObserver; before init it only
     * logs.
     */
    public void unregisterConnStateObserver(ConnectionListener observer) {
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
        } else {
            getConnClient().unregisterConnStateObserver(observer);
        }
    }

    public void unregisterPushMsgObserver(JsonObserver observer) {
        this.mPushObserver.removeObserver(observer);
    }
}
