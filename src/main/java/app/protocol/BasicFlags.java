package app.protocol;

import uint.UInt8;

/**
 * 基础flags
 */
public final class BasicFlags {

    /**
     * Channel flags are single unsigned bytes: 0 is primary, 1 is secondary.
     */
    public static final UInt8 PRIMARY_CHANNEL = UInt8.fromInt(0);

    public static final UInt8 SECONDARY_CHANNEL = UInt8.fromInt(1);
}
