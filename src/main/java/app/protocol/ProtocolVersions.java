package app.protocol;

import com.wellara.luban.comm.conn.core.uint.UInt16;

/**
 * 协议版本
 */
public final class ProtocolVersions {

    /**
     * Sub-versions are compared as unsigned 16-bit values.
     */
    public static final UInt16 SUB_3 = UInt16.fromInt(3);

    public static final UInt16 SUB_2 = UInt16.fromInt(2);

    /**
     * The version every packet carries in its header.
     */
    public static final UInt16 CURRENT_VERSION = SUB_3;

    public static final UInt16 INITIAL_SEQUENCE = CURRENT_VERSION;
}
