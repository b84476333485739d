/*
 * Handles push packets from the connection. For a PUSH packet flagged NEED_ACK, messages needing
 * an ACK are held in pendingTasks, the others go straight to the JsonObservers, and one
 * PUSH_ACK_REPLY listing the held task ids is sent. A PUSH packet without that flag goes entirely
 * to the observers. A PUSH_ACK_RESPONSE releases each held message it names. A failed ACK send or
 * the start of logout drops held messages. PushAckListener hears each stage, and the other
 * connection events are passed on to ConnectionNotifier. setConnection must be called before any
 * ACK reply can be sent.
 */
package app.push.observer;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import client.ConnectClient;

import app.connection.ConnectionListener;
import app.connection.ConnectionNotifier;
import app.connection.InkeProtocol;

import connection.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.BasicFlags;
import app.protocol.CommandIds;

import address.ServerAddress;

import app.util.AppLog;
import app.util.NetUtil;

public class PushConnStateObserver implements ConnectionListener {
    public static final String TAG = "PushConnStateObserver";
    /**
     * Used to build and send ACK replies and to read the user id. While it is null, a NEED_ACK
     * packet's messages are held but no ACK is sent for them.
     */
    public ConnectClient connection;
    /**
     * volatile, so a listener set from another thread is seen by the packet callbacks.
     */
    public volatile PushAckListener listener;
    // Messages that wait for their ACK before being handed to the observers, keyed by task id.
    public final Map<String, JSONObject> pendingTasks = new ConcurrentHashMap();
    /**
     * ObserverHub makes setChanged callable from here. Observable.notifyObservers does nothing
     * unless the changed flag is set.
     */
    public final ObserverHub observers = new ObserverHub();

    public void setConnection(ConnectClient connection) {
        this.connection = connection;
    }

    public void addObserver(JsonObserver observer) {
        this.observers.addObserver(observer);
    }

    public void removeObserver(JsonObserver observer) {
        this.observers.deleteObserver(observer);
    }

    public void setListener(PushAckListener l) {
        this.listener = l;
    }

    @Override
    public void onPacketReceived(InkeProtocol pro) {
        if (CommandIds.PUSH.equals(pro.cmd)) {
            AppLog.debug(TAG, "收到推送消息~");
            if (BasicFlags.NEED_ACK.equals(pro.basicFlags)) {
                List<String> needAckList = new ArrayList<>();
                // During this call, collectNeedAck fills needAckList and sends messages that need
                // no ACK straight to the observers.
                NetUtil.parseJsonMessages(pro.text, new NeedAckCollector(this, needAckList));
                // When no message carried a task id needing an ACK, no reply is sent.
                if (!needAckList.isEmpty()) {
                    AppLog.debug(TAG, "needAckList = " + needAckList.toString());
                    if (this.connection == null) {
                        AppLog.debug(TAG, "onChannelRead conn is null");
                        return;
                    }
                    if (this.listener != null) {
                        this.listener.onPushArrive(this.connection.getInfoConfig().userId, needAckList);
                    }
                    String data = toAckPayload(needAckList);
                    InkeProtocol pushAck = this.connection.newPacket(CommandIds.PUSH_ACK_REPLY);
                    pushAck.basicFlags = BasicFlags.NEED_ACK;
                    // The reply carries the incoming packet's JSON header unchanged.
                    pushAck.headerInJson = pro.headerInJson;
                    pushAck.body = NetUtil.toUtf8Bytes(data);
                    ConnectClient connectClient = this.connection;
                    ResultCallback callback = new ResultCallback() {
                        @Override
                        public void onFail(int retCode, @Nullable Throwable throwable, JSONObject extra) {
                            AppLog.error(PushConnStateObserver.TAG, "推送ACK消息发送失败，code: " + retCode, throwable);
                            // On failure the held messages are dropped, so a later ACK response
                            // naming them notifies no one. The listener receives code 1.
                            for (String taskId : needAckList) {
                                PushConnStateObserver.this.pendingTasks.remove(taskId);
                            }
                            if (PushConnStateObserver.this.listener != null) {
                                PushConnStateObserver.this.listener.onSendSynResult(PushConnStateObserver.this.connection.getInfoConfig().userId, needAckList, 1, throwable);
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject data) {
                            AppLog.info(PushConnStateObserver.TAG, "推送ACK消息发送完成");
                            // On success the messages stay held until a PUSH_ACK_RESPONSE names
                            // them. The listener receives code 0.
                            if (PushConnStateObserver.this.listener != null) {
                                PushConnStateObserver.this.listener.onSendSynResult(PushConnStateObserver.this.connection.getInfoConfig().userId, needAckList, 0, null);
                            }
                        }
                    };
                    connectClient.sendPacket(pushAck, callback);
                    return;
                }
                return;
            }
            // Without NEED_ACK, every parsed message goes straight to the observers.
            NetUtil.parseJsonMessages(pro.text, new ObserverNotifier(this));
        } else if (CommandIds.PUSH_ACK_RESPONSE.equals(pro.cmd)) {
            List<String> ackedTasks = new ArrayList<>();
            // collectAcked records each acknowledged id and releases the matching held message to
            // the observers.
            NetUtil.parseJsonMessages(pro.text, new AckResultCollector(this, ackedTasks));
            AppLog.debug(TAG, "收到推送ACK响应，taskList = " + ackedTasks.toString());
            if (this.listener != null) {
                this.listener.onRevAckResult(this.connection.getInfoConfig().userId, ackedTasks);
            }
        }
    }

    // Messages without "needack" go straight to the observers; the rest are held until acknowledged.
    public void collectNeedAck(List<String> needAckList, JSONObject item) {
        if (!item.optBoolean("needack", false)) {
            notifyObservers(item);
            return;
        }
        // A needack message with a missing or empty taskid is neither held nor delivered.
        String id = item.optString("taskid");
        if (!TextUtils.isEmpty(id)) {
            needAckList.add(id);
            this.pendingTasks.put(id, item);
        }
    }

    // Releases a held message to the observers once its ACK response has arrived.
    public void collectAcked(List<String> ackedList, JSONObject item) {
        String id = item.optString("taskid");
        if (!TextUtils.isEmpty(id)) {
            ackedList.add(id);
            // Ids never held, or already dropped, are still added to ackedList but notify no one.
            // Because remove takes the entry out, a repeated ACK delivers a message only once.
            if (this.pendingTasks.containsKey(id)) {
                notifyObservers(this.pendingTasks.remove(id));
            }
        }
    }

    private String toAckPayload(Iterable<String> taskIdList) {
        JSONArray array = new JSONArray();
        for (String id : taskIdList) {
            try {
                JSONObject one = new JSONObject();
                one.put("taskid", id);
                array.put(one);
            } catch (JSONException e) {
                throw new RuntimeException("impossible", e);
            }
        }
        // Serialization is delegated to the connection, so connection must be non-null here.
        // onPacketReceived checks this before calling.
        return connection.serializeArray(array);
    }

    public final void notifyObservers(@NonNull JSONObject data) {
        // Observable.notifyObservers clears the changed flag, so it is set again for every
        // message.
        this.observers.setChanged();
        this.observers.notifyObservers(data);
    }

    /**
     * The connection events other than logout start are passed on unchanged to ConnectionNotifier,
     * together with this observer.
     */
    @Override
    public void onLoginStart() {
        ConnectionNotifier.notifyLoginStart(this);
    }

    @Override
    public void onLoginSuccess(long uid) {
        ConnectionNotifier.notifyLoginSuccess(this, uid);
    }

    @Override
    public void onChannelInActive() {
        ConnectionNotifier.notifyChannelInactive(this);
    }

    @Override
    public void onShutdown() {
        ConnectionNotifier.notifyShutdown(this);
    }

    @Override
    public void onUserEvent(Object evt) {
        ConnectionNotifier.notifyUserEvent(this, evt);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        ConnectionNotifier.notifyExceptionCaught(this, cause);
    }

    @Override
    public void onLogoutStart() {
        // Dropping held messages when logout starts means ACK responses that arrive afterwards
        // release nothing.
        this.pendingTasks.clear();
    }

    @Override
    public void onLogoutSuccess() {
        ConnectionNotifier.notifyLogoutSuccess(this);
    }

    @Override
    public void onConnecting(ServerAddress addr, long l) {
        ConnectionNotifier.notifyConnecting(this, addr, l);
    }

    @Override
    public void onConnectFailed(Throwable cause, long time) {
        ConnectionNotifier.notifyConnectFailed(this, cause, time);
    }

    @Override
    public void onConnectSuccess(ServerAddress addr, long time) {
        ConnectionNotifier.notifyConnectSuccess(this, addr, time);
    }
}
