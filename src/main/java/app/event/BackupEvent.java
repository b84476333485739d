/*
 * Immutable record of one HTTP backup attempt: its outcome, the number of messages it carried, a
 * result code and its cost.
 */
package app.event;

/**
 * Dispatched after each HTTP backup attempt.
 */
public class BackupEvent {
    public final boolean success;
    public final int msgCount;
    public final String code;
    public final long cost;

    public BackupEvent(boolean success, int msgCount, String code, long cost) {
        this.success = success;
        this.msgCount = msgCount;
        this.code = code;
        this.cost = cost;
    }
}
