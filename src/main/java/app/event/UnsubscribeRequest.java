package app.event;

/**
 * Dispatched when an unsubscribe request for a live id is sent.
 */
public class UnsubscribeRequest {
    public final String subscribeId;

    public UnsubscribeRequest(String subscribeId) {
        this.subscribeId = subscribeId;
    }
}
