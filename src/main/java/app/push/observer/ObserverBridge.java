/*
 * Routes an Observable update to onJsonMessage, casting the payload to JSONObject and ignoring
 * which Observable sent it.
 */
package app.push.observer;

import java.util.Observable;

import org.json.JSONObject;

public final class ObserverBridge {
    public static void dispatchUpdate(JsonObserver observer, Observable o, Object obj) {
        observer.onJsonMessage((JSONObject) obj);
    }
}
