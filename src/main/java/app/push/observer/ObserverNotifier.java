/*
 * SeqConsumer that casts each accepted item to JSONObject and hands it to
 * PushConnStateObserver.notifyObservers, so parsed messages reach every registered JsonObserver.
 */
package app.push.observer;

import function.Consumers;
import function.SeqConsumer;

import org.json.JSONObject;

public final class ObserverNotifier implements SeqConsumer {
    private final PushConnStateObserver observer;

    public ObserverNotifier(PushConnStateObserver pushConnStateObserver) {
        this.observer = pushConnStateObserver;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer next) {
        return Consumers.andThen(this, next);
    }

    @Override
    public final void accept(Object item) {
        this.observer.notifyObservers((JSONObject) item);
    }
}
