/*
 * Holds the one-byte packet flags: a channel selector whose default is the primary channel (0),
 * and a flag for a push that needs acknowledgement.
 */
package app.protocol;

import com.wellara.luban.comm.conn.core.uint.UInt8;

/**
 * 基础flags
 */
public final class BasicFlags {

    public static final UInt8 PRIMARY_CHANNEL = UInt8.fromInt(0);

    public static final UInt8 SECONDARY_CHANNEL = UInt8.fromInt(1);

    public static final UInt8 DEFAULT = PRIMARY_CHANNEL;

    /**
     * A push that the client must acknowledge.
     */
    public static final UInt8 NEED_ACK = UInt8.fromInt(2);
}
