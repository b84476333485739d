/*
 * Immutable record of one subscription reply, carrying the action it answers, the outcome, a
 * result code, the elapsed cost and the live id.
 */
package app.event;

import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * Dispatched when a subscribe, resubscribe or unsubscribe reply arrives.
 */
public class SubscribeResult {
    public final UInt16 action;
    public final boolean success;
    public final UInt16 cause;
    public final long cost;
    public final String subscribeId;

    public SubscribeResult(UInt16 action, boolean success, UInt16 rescode, long cost, String subscribeId) {
        this.action = action;
        this.success = success;
        // The constructor's rescode argument is stored under the name cause.
        this.cause = rescode;
        this.cost = cost;
        this.subscribeId = subscribeId;
    }
}
