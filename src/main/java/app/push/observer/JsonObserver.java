/*
 * An Observer that also takes JSON messages directly through onJsonMessage, and redeclares update.
 */
package app.push.observer;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public interface JsonObserver extends Observer {
    void onJsonMessage(JSONObject message);

    @Override
    void update(Observable observable, Object obj);
}
