/*
 * Adapts PushConnStateObserver.collectNeedAck to the SeqConsumer type. Each accepted JSON item is
 * either forwarded to the observers or held by the observer, with its task id appended to the
 * shared list.
 */
package app.push.observer;

import java.util.List;

import function.Consumers;
import function.SeqConsumer;

import org.json.JSONObject;

public final class NeedAckCollector implements SeqConsumer {
    private final PushConnStateObserver observer;
    private final List taskIds;

    public NeedAckCollector(PushConnStateObserver pushConnStateObserver, List list) {
        this.observer = pushConnStateObserver;
        this.taskIds = list;
    }

    @Override
    public SeqConsumer andThen(SeqConsumer next) {
        return Consumers.andThen(this, next);
    }

    @Override
    public final void accept(Object item) {
        this.observer.collectNeedAck(this.taskIds, (JSONObject) item);
    }
}
