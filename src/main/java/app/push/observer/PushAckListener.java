/*
 * Receives the stages of the ACK cycle: arrival of tasks needing ACK, the server's ACK response,
 * and the outcome of sending the ACK.
 */
package app.push.observer;

import java.util.List;

public interface PushAckListener {
    void onPushArrive(long userId, List<String> taskIdList);

    void onRevAckResult(long userId, List<String> taskIdList);

    void onSendSynResult(long userId, List<String> taskIdList, int code, Throwable e);
}
