package handshake;

import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * Dispatched when a handshake reply arrives; reason and cause both hold its rescode.
 */
public class HandshakeResult {
    public final boolean success;
    public final UInt16 reason;
    public final UInt16 cause;
    public final long cost;

    public HandshakeResult(boolean success, UInt16 rescode, long cost) {
        this.success = success;
        // Both fields hold the same rescode object, so reading either gives the same value.
        this.reason = rescode;
        this.cause = rescode;
        this.cost = cost;
    }
}
