/*
 * Fans each received connection packet out to all registered listeners: NetUtil parses the packet
 * text into a JSON object, and that same object reaches each listener in registration order.
 */
package inke.analytics.dispatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.connection.ConnectionListener;
import app.connection.InkeProtocol;
import app.util.NetUtil;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class JsonListenerRegistry implements ConnectionListener{
    /**
     * Copy-on-write, so listeners added or removed during a dispatch do not disturb the loop in
     * progress.
     */
    public final List<JsonListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(@NonNull JsonListener jsonListener) {
        listeners.add(jsonListener);
    }

    public void removeListener(@NonNull JsonListener jsonListener) {
        // Matches by identity; each matching registration in the iteration snapshot triggers one
        // removal.
        for (JsonListener listener : listeners) {
            if (listener == jsonListener) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void onPacketReceived(InkeProtocol packet) {
        subscribe(packet);
    }

    private void dispatchJson(JSONObject json) {
        for (JsonListener listener : listeners) {
            listener.onMessage(json);
        }
    }

    public final void subscribe(InkeProtocol packet) {
        NetUtil.parseJsonObject(packet.text, this::dispatchJson);
    }
}
