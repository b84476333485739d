package app.event;

/**
 * Dispatched when a subscribe request for a live id is sent.
 */
public class SubscribeRequest {
    public final String subscribeId;

    public SubscribeRequest(String subscribeId) {
        this.subscribeId = subscribeId;
    }
}
