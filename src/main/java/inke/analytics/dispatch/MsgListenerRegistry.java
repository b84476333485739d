/*
 * Routes each received packet to filtered listeners: the packet text is parsed to JSON, its event
 * name and "ms" array are read once, and every registered MsgFilterEntry picks the messages its
 * listener gets. A copy-on-write list keeps registration changes from disturbing a dispatch in
 * progress.
 */
package inke.analytics.dispatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.connection.ConnectionListener;
import app.connection.InkeProtocol;
import app.util.NetUtil;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgListenerRegistry implements ConnectionListener{
    public final List<MsgFilterEntry> entries = new CopyOnWriteArrayList<>();

    public void addFilter(@NonNull String eventName, @NonNull String msgType, @NonNull JsonListener listener) {
        entries.add(new MsgFilterEntry(eventName, msgType, listener));
    }

    public final void subscribe(InkeProtocol packet) {
        NetUtil.parseJsonObject(packet.text, this::dispatchJson);
    }

    public static String extractEventType(JSONObject json){
        // A missing "b" yields "", and a missing "ev" also yields "" through optString.
        JSONObject info = json.optJSONObject("b");
        if (info == null) {
            return "";
        }
        return info.optString("ev");
    }

    public void removeListener(@NonNull JsonListener listener) {
        for (MsgFilterEntry entry : entries) {
            // Removes every entry bound to this listener, whatever its filters.
            if (entry.listener == listener) {
                entries.remove(entry);
            }
        }
    }

    @Override
    public void onPacketReceived(InkeProtocol packet) {
        subscribe(packet);
    }

    private void dispatchJson(JSONObject json) {
        String eventType = extractEventType(json);
        // Fetched before the loop, so later entries still iterate the original array after an
        // earlier entry replaces the packet's "ms".
        JSONArray messages = json.optJSONArray("ms");
        for (MsgFilterEntry entry : entries) {
            entry.dispatch(eventType, messages, json);
        }
    }
}
