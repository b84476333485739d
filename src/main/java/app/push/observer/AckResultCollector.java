/*
 * Adapts PushConnStateObserver.collectAcked to the SeqConsumer type. Each JSON item it accepts is
 * passed along with the shared list, which gathers the acknowledged task ids for the caller to
 * read after parsing.
 */
package app.push.observer;

import java.util.List;

import function.Consumers;
import function.SeqConsumer;

import org.json.JSONObject;

public final class AckResultCollector implements SeqConsumer {
    private final PushConnStateObserver observer;
    private final List taskIds;

    public AckResultCollector(PushConnStateObserver pushConnStateObserver, List list) {
        this.observer = pushConnStateObserver;
        this.taskIds = list;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer next) {
        return Consumers.andThen(this, next);
    }

    @Override
    public final void accept(Object item) {
        this.observer.collectAcked(this.taskIds, (JSONObject) item);
    }
}
