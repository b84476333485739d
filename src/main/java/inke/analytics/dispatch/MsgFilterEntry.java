/*
 * Holds one filter registration, an event name and a message type, either possibly "*", and passes
 * matching messages from a packet to its listener. MsgListenerRegistry calls dispatch once per
 * entry with the event name read from the packet's "b.ev" field and the packet's "ms" array.
 */
package inke.analytics.dispatch;

import android.text.TextUtils;
import android.util.Log;

import app.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgFilterEntry {
    public static final String TAG = "MsgDispatcher";
    public String eventName;
    public String msgType;
    public JsonListener listener;

    public MsgFilterEntry(String eventName, String msgType, JsonListener listener) {
        this.eventName = eventName;
        this.msgType = msgType;
        this.listener = listener;
    }

    // "*" matches any value
    private boolean matches(String eventName, String msgType) {
        // Both fields must match; for example entry ("*", "gift") accepts event "x" with type
        // "gift" but rejects type "chat".
        boolean matchEventName = TextUtils.equals(this.eventName, "*")
                || TextUtils.equals(this.eventName, eventName);
        boolean matchMsgType = TextUtils.equals(this.msgType, "*")
                || TextUtils.equals(this.msgType, msgType);
        return matchEventName && matchMsgType;
    }

    // Each matching message is delivered on its own as the only entry of "ms".
    public void dispatch(String eventName, JSONArray messages, JSONObject protocol) {
        // With no messages the whole packet is passed on, matched against type "", so only entries
        // whose msgType is "*" or "" fire.
        if (messages == null || messages.length() < 1) {
            if (matches(eventName, "")) {
                this.listener.onMessage(protocol);
            }
        } else {
            int length = messages.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = messages.optJSONObject(i);
                if (matches(eventName, obj.optString("tp"))) {
                    JSONArray ms = new JSONArray();
                    ms.put(obj);
                    try {
                        // Overwrites "ms" on the shared packet object, so afterwards it holds the
                        // last matched message; with ms [{tp:a},{tp:b}] and msgType "*", the
                        // listener is called twice.
                        protocol.put("ms", ms);
                    } catch (JSONException e) {
                        AppLog.warn(TAG, "更新ms失败 -> " + Log.getStackTraceString(e));
                    }
                    listener.onMessage(protocol);
                }
            }
        }
    }
}
